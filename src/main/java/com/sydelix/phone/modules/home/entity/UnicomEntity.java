/*
 * Maps the unicom operator's detail reply. It has the same top-level keys as the mobile reply but
 * other shapes: rest is a single object with voice and flow balances, bill items use name and
 * value, and package is one String. The head class and the flow class extend existing classes, so
 * Gson fills their inherited fields from the same JSON keys.
 */
package com.sydelix.phone.modules.home.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The reply of /operator/unicom/showDetail.
 */
public class UnicomEntity {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String hasPassword;
        private String updatetime;
        private HeadBean head;
        /**
         * One object, not a list as in the mobile reply.
         */
        private RestBean rest;
        private List<BillBean> bill;
        /**
         * A plain String here, so the reply carries no effect time for it, unlike the mobile list
         * of packages.
         */
        @SerializedName("package")
        private String packageX;

        public String getHasPassword() {
            return hasPassword;
        }

        public String getUpdatetime() {
            return updatetime;
        }

        public HeadBean getHead() {
            return head;
        }

        public RestBean getRest() {
            return rest;
        }

        public List<BillBean> getBill() {
            return bill;
        }

        public String getPackageX() {
            return packageX;
        }

        /** The same head as the mobile reply's. */
        public static class HeadBean extends MobileEntity.DataBean.HeadBean {
        }

        public static class RestBean {
            private VoiceBean voice;
            private FlowBean flow;

            public VoiceBean getVoice() {
                return voice;
            }

            public FlowBean getFlow() {
                return flow;
            }

            /**
             * Both counts are text; FlowBean below inherits these two fields as they are.
             */
            public static class VoiceBean {
                private String totalMeal;
                private String balMeal;

                public String getTotalMeal() {
                    return totalMeal;
                }

                public String getBalMeal() {
                    return balMeal;
                }
            }

            /** Data in MB, with the same fields as the voice minutes. */
            public static class FlowBean extends VoiceBean {
            }
        }

        /**
         * Same pair as the mobile bill item but under the keys name and value.
         */
        public static class BillBean {
            private String name;
            private String value;

            public String getName() {
                return name;
            }

            public String getValue() {
                return value;
            }
        }
    }
}
