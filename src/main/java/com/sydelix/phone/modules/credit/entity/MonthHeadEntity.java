/*
 * Holds one month tab's title and its yyyyMM key, together with the parsed bill reply for that
 * month. The reply goes in entity or unicomEntity depending on which operator reply was parsed.
 * The two nested reply classes extend the bill item types of MobileEntity and UnicomEntity, so
 * Gson fills the same fields from the same keys in both places.
 */
package com.sydelix.phone.modules.credit.entity;

import com.sydelix.phone.modules.home.entity.MobileEntity;
import com.sydelix.phone.modules.home.entity.UnicomEntity;

import java.util.List;

/**
 * One month's tab: its title, its request key yyyyMM and the bill that /billsInfo answered for it.
 */
public class MonthHeadEntity {
    private String title;
    private String month;
    /**
     * Both bill fields stay null until a reply for this month is set, so a null one means that
     * reply has not been stored.
     */
    private MonthEntity entity;
    private MonthUnicomEntity unicomEntity;

    public MonthHeadEntity(String title, String month) {
        this.title = title;
        this.month = month;
    }

    public String getTitle() {
        return title;
    }

    public String getMonth() {
        return month;
    }

    public MonthEntity getEntity() {
        return entity;
    }

    public void setEntity(MonthEntity entity) {
        this.entity = entity;
    }

    public MonthUnicomEntity getUnicomEntity() {
        return unicomEntity;
    }

    public void setUnicomEntity(MonthUnicomEntity unicomEntity) {
        this.unicomEntity = unicomEntity;
    }

    /** The reply of /operator/mobile/billsInfo. */
    public static class MonthEntity {
        private DataBean data;

        public DataBean getData() {
            return data;
        }

        public static class DataBean {
            private List<BillBean> bill;

            public List<BillBean> getBill() {
                return bill;
            }

            /**
             * Declares nothing of its own and takes every field from the detail's bill item, so
             * both replies share one parsing shape.
             */
            public static class BillBean extends MobileEntity.DataBean.BillBean {
            }
        }
    }

    /** The reply of /operator/unicom/billsInfo. */
    public static class MonthUnicomEntity {
        /**
         * Here data is the list itself, unlike MonthEntity, where the bills sit under data.bill.
         */
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean extends UnicomEntity.DataBean.BillBean {
        }
    }
}
