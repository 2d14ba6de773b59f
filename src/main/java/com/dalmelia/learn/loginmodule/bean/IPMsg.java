/*
 * Holds the location lookup reply as nested plain objects with getters only; Content carries the
 * address text, a Point and an AddressDetail. Every field starts as an empty string, 0 or a new
 * empty object, and nothing in these classes reassigns them, so a caller reads the defaults for
 * any value never filled in.
 */
package com.dalmelia.learn.loginmodule.bean;

/**
 * Reply of the IP location lookup (location/ip): status 0 with the point and the address of the
 * address the request came from.
 */
public class IPMsg {

    private int status;
    private String message = "";
    /**
     * A separate value from Content's address; no code here ties the two together.
     */
    private String address = "";
    private Content content = new Content();

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getAddress() {
        return address;
    }

    public Content getContent() {
        return content;
    }

    public static class Content {

        private String address = "";
        private Point point = new Point();
        private AddressDetail address_detail = new AddressDetail();

        public String getAddress() {
            return address;
        }

        public Point getPoint() {
            return point;
        }

        public AddressDetail getAddress_detail() {
            return address_detail;
        }
    }

    /** x = longitude, y = latitude. */
    public static class Point {

        /**
         * Coordinates stay text; a caller must parse them, and gets "" rather than null by
         * default.
         */
        private String x = "";
        private String y = "";

        public String getX() {
            return x;
        }

        public String getY() {
            return y;
        }
    }

    public static class AddressDetail {

        private String province = "";
        private String city = "";
        private String district = "";
        private String city_code = "";

        public String getProvince() {
            return province;
        }

        public String getCity() {
            return city;
        }

        public String getDistrict() {
            return district;
        }

        public String getCity_code() {
            return city_code;
        }
    }
}
