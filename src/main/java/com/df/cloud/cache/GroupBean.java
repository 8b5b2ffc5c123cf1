package com.df.cloud.cache;

/**
 * One block of the goods query screen (供应商, 重量, 标记, 备注, 自定义) and whether it is shown.
 */
public class GroupBean {
    private String groupName;
    private boolean check;

    public GroupBean() {
    }

    public GroupBean(String groupName, boolean check) {
        this.groupName = groupName;
        this.check = check;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
