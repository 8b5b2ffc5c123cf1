/*
 * Holds one inventory record's header: its number, warehouse name and id, creator and creation
 * time. Unlike InventoryGoods, this class does not extend DataSupport, so LitePal does not store
 * it.
 */
package com.df.cloud.bean;

public class Inventory {

    /**
     * An int that reads 0 when never set, while warehouseid is kept as a string.
     */
    private int inventory_id;
    private String inventory_no;
    private String warehouse_name;
    private String creater;
    private String create_time;
    private String warehouseid;

    public String getWarehouseid() {
        return warehouseid;
    }

    public void setWarehouseid(String warehouseid) {
        this.warehouseid = warehouseid;
    }

    public int getInventory_id() {
        return inventory_id;
    }

    public void setInventory_id(int inventory_id) {
        this.inventory_id = inventory_id;
    }

    public String getInventory_no() {
        return inventory_no;
    }

    public void setInventory_no(String inventory_no) {
        this.inventory_no = inventory_no;
    }

    public String getWarehouse_name() {
        return warehouse_name;
    }

    public void setWarehouse_name(String warehouse_name) {
        this.warehouse_name = warehouse_name;
    }

    public String getCreater() {
        return creater;
    }

    public void setCreater(String creater) {
        this.creater = creater;
    }

    public String getCreate_time() {
        return create_time;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    /**
     * Builds a single-line text form, quoting the string fields but not the int. For id 7 and
     * number "A1" it starts "Inventory{inventory_id=7, inventory_no='A1'". warehouseid is not
     * included.
     */
    @Override
    public String toString() {
        return "Inventory{" +
                "inventory_id=" + inventory_id +
                ", inventory_no='" + inventory_no + '\'' +
                ", warehouse_name='" + warehouse_name + '\'' +
                ", creater='" + creater + '\'' +
                ", create_time='" + create_time + '\'' +
                '}';
    }
}
