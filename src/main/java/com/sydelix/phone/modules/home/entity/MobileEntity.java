/*
 * Maps the mobile operator's detail reply as Gson reads it. The root holds one data object: head
 * carries the flow and fee figures, and rest groups allowances under a name, with a total and a
 * balance per item. bill lists name and value pairs, and package lists subscribed packages with
 * their effect time. Every value is kept as a String, so numbers arrive unparsed and any
 * conversion is left to the code that reads these getters. The classes expose only getters, and a
 * key absent from the JSON leaves its field null, lists included.
 */
package com.sydelix.phone.modules.home.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The reply of /operator/mobile/showDetail.
 */
public class MobileEntity {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String hasPassword;
        private String updatetime;
        private HeadBean head;
        /**
         * A list of named groups here, while the unicom reply's rest is one object holding voice
         * and flow.
         */
        private List<RestBean> rest;
        private List<BillBean> bill;
        /**
         * package is a reserved word in Java, so the field takes another name and this Gson
         * annotation binds it to the JSON key "package".
         */
        @SerializedName("package")
        private List<PackageBean> packageX;

        public String getHasPassword() {
            return hasPassword;
        }

        public String getUpdatetime() {
            return updatetime;
        }

        public HeadBean getHead() {
            return head;
        }

        public List<RestBean> getRest() {
            return rest;
        }

        public List<BillBean> getBill() {
            return bill;
        }

        public List<PackageBean> getPackageX() {
            return packageX;
        }

        /**
         * The unicom reply reuses these four fields unchanged, since its head class extends this
         * one.
         */
        public static class HeadBean {
            private String restFlow;
            private String totalFlow;
            private String realFee;
            private String curFee;

            public String getRestFlow() {
                return restFlow;
            }

            public String getTotalFlow() {
                return totalFlow;
            }

            public String getRealFee() {
                return realFee;
            }

            public String getCurFee() {
                return curFee;
            }
        }

        public static class RestBean {
            private String name;
            private List<ListBean> list;

            public String getName() {
                return name;
            }

            public List<ListBean> getList() {
                return list;
            }

            public static class ListBean {
                private String unit;
                private String name;
                /**
                 * Total and remaining amount of the item, both kept as text rather than numbers.
                 */
                private String totalMeal;
                private String balMeal;

                public String getUnit() {
                    return unit;
                }

                public String getName() {
                    return name;
                }

                public String getTotalMeal() {
                    return totalMeal;
                }

                public String getBalMeal() {
                    return balMeal;
                }
            }
        }

        /**
         * Keys are itemName and itemValue; the unicom bill uses name and value instead, so the two
         * bill classes are not shared.
         */
        public static class BillBean {
            private String itemName;
            private String itemValue;

            public String getItemName() {
                return itemName;
            }

            public String getItemValue() {
                return itemValue;
            }
        }

        public static class PackageBean {
            private String name;
            private String effectTime;

            public String getName() {
                return name;
            }

            public String getEffectTime() {
                return effectTime;
            }
        }
    }
}
