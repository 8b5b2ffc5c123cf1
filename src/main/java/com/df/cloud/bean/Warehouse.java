package com.df.cloud.bean;

/**
 * A warehouse (warehouse_details). The weighing screen also lists its weight units through the
 * name alone.
 */
public class Warehouse {
    private int warehouse_id;
    private String warehouse_name;

    public Warehouse() {
    }

    public Warehouse(String warehouse_name) {
        this.warehouse_name = warehouse_name;
    }

    public int getWarehouse_id() {
        return warehouse_id;
    }

    public void setWarehouse_id(int warehouse_id) {
        this.warehouse_id = warehouse_id;
    }

    public String getWarehouse_name() {
        return warehouse_name;
    }

    public void setWarehouse_name(String warehouse_name) {
        this.warehouse_name = warehouse_name;
    }
}
