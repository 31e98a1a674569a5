package com.example.changepf.home;

/**
 * Reply of IsScanXingShiZheng: {"result","errorMsg","data":{"type"}}; type "1" means a recognition
 * is still allowed today.
 */
public class Bean_is_update {

    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {

        private String type;

        public String getType() {
            return type;
        }
    }
}
