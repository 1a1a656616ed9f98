package com.sydelix.phone.modules.credit.entity;

import com.google.gson.annotations.SerializedName;
import com.sydelix.phone.modules.home.entity.MobileEntity;

import java.util.List;

/**
 * The reply of /operator/mobile/package: the booked packages with their items.
 */
public class BookedEntity {
    private DataBeanX data;

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {
        @SerializedName("package")
        private List<PackageBean> packageX;

        public List<PackageBean> getPackageX() {
            return packageX;
        }

        public static class PackageBean {
            private String title;
            private List<DataBean> data;

            public String getTitle() {
                return title;
            }

            public List<DataBean> getData() {
                return data;
            }

            /** An item with its effective date, as in the detail's package list. */
            public static class DataBean extends MobileEntity.DataBean.PackageBean {
            }
        }
    }
}
