/*
 * Gson model of the saved-numbers JSON: an object whose data.list holds one entry per number, with
 * its phone, operator type, task id, current flag, password flag and sign. Every field is a
 * String, even the flags, so callers compare text, not booleans. GsonImpl turns it to and from the
 * stored JSON by matching field names to keys.
 */
package com.sydelix.phone.modules.common;

import java.util.List;

/**
 * The user's saved numbers, kept as JSON under "LOCAL_SAVA_NUMBERS".
 */
public class PhonesEntity {
    /**
     * Gson leaves this null when the JSON has no "data" key, and list null when "list" is missing.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private List<ListBean> list;

        public List<ListBean> getList() {
            return list;
        }

        public void setList(List<ListBean> list) {
            this.list = list;
        }

        /**
         * Gson fills these fields by name from the keys phone, type, taskId, isCurNumber,
         * hasPassword and sign.
         */
        public static class ListBean {
            private String phone;
            private String type;
            private String taskId;
            /**
             * Text, not a boolean, so it is set and read as a string value.
             */
            private String isCurNumber;
            private String hasPassword;
            private String sign;

            /**
             * Lets an entry be made with every field null, before Gson or the setters fill it.
             */
            public ListBean() {
            }

            public ListBean(String phone, String type, String taskId, String isCurNumber, String hasPassword, String sign) {
                this.phone = phone;
                this.type = type;
                this.taskId = taskId;
                this.isCurNumber = isCurNumber;
                this.hasPassword = hasPassword;
                this.sign = sign;
            }

            public String getPhone() {
                return phone;
            }

            public String getType() {
                return type;
            }

            public String getTaskId() {
                return taskId;
            }

            public void setTaskId(String taskId) {
                this.taskId = taskId;
            }

            public String getIsCurNumber() {
                return isCurNumber;
            }

            public void setIsCurNumber(String isCurNumber) {
                this.isCurNumber = isCurNumber;
            }

            public void setHasPassword(String hasPassword) {
                this.hasPassword = hasPassword;
            }

            public String getSign() {
                return sign;
            }
        }
    }
}
