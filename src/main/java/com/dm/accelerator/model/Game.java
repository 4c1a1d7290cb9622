/*
 * Serializable data holder for one game entry: numeric ids and type codes, names in two languages,
 * icon url and checksum, ordering, dispatch and route numbers, download url, flag and version, and
 * two string lists. Each field has a getter and setter that read or store it directly with no
 * checks, so null strings, null lists and any int value are accepted. Copies come from the shallow
 * clone, and toString renders every field for logging.
 */
package com.dm.accelerator.model;

import java.io.Serializable;
import java.util.List;

public class Game implements Serializable,Cloneable {

    private String app_name;
    private int client_type;
    private String game_desc;
    private String game_icon_url;
    private int game_id;
    private String game_name_en;
    private String game_name_zh;
    private int game_type;
    private String ico_md5;
    private String search;
    private int show_order;
    private String tag;
    private int dispatch_type;
    private int routeID;//线路ID
    private String app_download_url;//下载地址
    private int app_download_open;//是否开启
    private String app_version;
    /**
     * Serializing a Game writes these list objects along with it, so any list stored here must
     * itself be serializable.
     */
    private List<String> app_name_list;
    private List<String> login_app;
    /**
     * Object.clone gives a shallow copy: ints and String references are copied, but both List
     * fields point at the same list objects, so adding to a clone's app_name_list also changes the
     * original's. Cloneable is implemented, so super.clone does not throw here, yet callers must
     * still catch the declared exception.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String getApp_name() {
        return app_name;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public int getClient_type() {
        return client_type;
    }

    public void setClient_type(int client_type) {
        this.client_type = client_type;
    }

    public String getGame_desc() {
        return game_desc;
    }

    public void setGame_desc(String game_desc) {
        this.game_desc = game_desc;
    }

    public String getGame_icon_url() {
        return game_icon_url;
    }

    public void setGame_icon_url(String game_icon_url) {
        this.game_icon_url = game_icon_url;
    }

    public int getGame_id() {
        return game_id;
    }

    public void setGame_id(int game_id) {
        this.game_id = game_id;
    }

    public String getGame_name_en() {
        return game_name_en;
    }

    public void setGame_name_en(String game_name_en) {
        this.game_name_en = game_name_en;
    }

    public String getGame_name_zh() {
        return game_name_zh;
    }

    public void setGame_name_zh(String game_name_zh) {
        this.game_name_zh = game_name_zh;
    }

    public int getGame_type() {
        return game_type;
    }

    public void setGame_type(int game_type) {
        this.game_type = game_type;
    }

    public String getIco_md5() {
        return ico_md5;
    }

    public void setIco_md5(String ico_md5) {
        this.ico_md5 = ico_md5;
    }

    public String getSearch() {
        return search;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public int getShow_order() {
        return show_order;
    }

    public void setShow_order(int show_order) {
        this.show_order = show_order;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public int getDispatch_type() {
        return dispatch_type;
    }

    public void setDispatch_type(int dispatch_type) {
        this.dispatch_type = dispatch_type;
    }

    public int getRouteID() {
        return routeID;
    }

    public void setRouteID(int routeID) {
        this.routeID = routeID;
    }

    public String getApp_download_url() {
        return app_download_url;
    }

    public void setApp_download_url(String app_download_url) {
        this.app_download_url = app_download_url;
    }

    public int getApp_download_open() {
        return app_download_open;
    }

    public void setApp_download_open(int app_download_open) {
        this.app_download_open = app_download_open;
    }

    public String getApp_version() {
        return app_version;
    }

    public void setApp_version(String app_version) {
        this.app_version = app_version;
    }

    /**
     * Returns the stored list itself, not a copy, so callers can change this game's list through
     * it, and it may be null.
     */
    public List<String> getApp_name_list() {
        return app_name_list;
    }

    public void setApp_name_list(List<String> app_name_list) {
        this.app_name_list = app_name_list;
    }

    public List<String> getLogin_app() {
        return login_app;
    }

    public void setLogin_app(List<String> login_app) {
        this.login_app = login_app;
    }

    /**
     * String fields are wrapped in single quotes, ints are bare, and lists use their own toString;
     * for example game_id 5 with a null app_name prints "Game{app_name='null', …, game_id=5, …}".
     */
    @Override
    public String toString() {
        return "Game{" +
                "app_name='" + app_name + '\'' +
                ", client_type=" + client_type +
                ", game_desc='" + game_desc + '\'' +
                ", game_icon_url='" + game_icon_url + '\'' +
                ", game_id=" + game_id +
                ", game_name_en='" + game_name_en + '\'' +
                ", game_name_zh='" + game_name_zh + '\'' +
                ", game_type=" + game_type +
                ", ico_md5='" + ico_md5 + '\'' +
                ", search='" + search + '\'' +
                ", show_order=" + show_order +
                ", tag='" + tag + '\'' +
                ", dispatch_type=" + dispatch_type +
                ", routeID=" + routeID +
                ", app_download_url='" + app_download_url + '\'' +
                ", app_download_open=" + app_download_open +
                ", app_version='" + app_version + '\'' +
                ", app_name_list=" + app_name_list +
                ", login_app=" + login_app +
                '}';
    }
}
