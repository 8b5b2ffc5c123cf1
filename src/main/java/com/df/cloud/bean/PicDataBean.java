/*
 * Holds one goods and spec entry of the picture list answer, keyed by goods_id and spec_id, with
 * its pictures in the nested PiclistBean. Each PiclistBean carries a picurl and a pic as text.
 */
package com.df.cloud.bean;

import java.util.List;

/**
 * The pictures of one goods and spec in the answer of wdgj.pda.goodspic.list; the first entry of
 * piclist is shown.
 */
public class PicDataBean {
    private String goods_id;
    private String spec_id;
    /**
     * Null until it is set, and it may be set empty, so check both before taking the first entry.
     */
    private List<PiclistBean> piclist;

    public String getGoods_id() {
        return goods_id;
    }

    public void setGoods_id(String goods_id) {
        this.goods_id = goods_id;
    }

    public String getSpec_id() {
        return spec_id;
    }

    public void setSpec_id(String spec_id) {
        this.spec_id = spec_id;
    }

    public List<PiclistBean> getPiclist() {
        return piclist;
    }

    public void setPiclist(List<PiclistBean> piclist) {
        this.piclist = piclist;
    }

    public static class PiclistBean {
        private String picurl;
        private String pic;

        public String getPicurl() {
            return picurl;
        }

        public void setPicurl(String picurl) {
            this.picurl = picurl;
        }

        public String getPic() {
            return pic;
        }

        public void setPic(String pic) {
            this.pic = pic;
        }
    }
}
