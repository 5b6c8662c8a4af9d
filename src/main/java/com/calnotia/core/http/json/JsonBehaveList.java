/*
 * Builder-style GET for event.eventlist with a fixed pagesize of 20 and optional pagenum, sheng,
 * time and sort filters.
 */
package com.calnotia.core.http.json;

public class JsonBehaveList extends BaseGetJson {

    public JsonBehaveList() {
        super();
        mParams.add("pagesize", "20");
    }

    /**
     * Each add method removes its key before adding it, so repeated calls keep one value:
     * addPagenum(2) then addPagenum(3) sends only pagenum=3.
     */
    public JsonBehaveList addPagenum(int pageNum) {
        mParams.remove("pagenum");
        mParams.add("pagenum", "" + pageNum);
        return this;
    }

    public JsonBehaveList addArea(long area) {
        mParams.remove("sheng");
        mParams.add("sheng", "" + area);
        return this;
    }

    public JsonBehaveList addTime(String time) {
        mParams.remove("time");
        mParams.add("time", "" + time);
        return this;
    }

    public JsonBehaveList addSort(String sort) {
        mParams.remove("sort");
        mParams.add("sort", "" + sort);
        return this;
    }

    @Override
    public String getMethod() {
        return "event.eventlist";
    }

}
