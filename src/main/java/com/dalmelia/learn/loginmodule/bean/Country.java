package com.dalmelia.learn.loginmodule.bean;

/**
 * One entry of the country list (string lm_countries): the name shown, the key it is sorted and
 * indexed by, and its English name.
 */
public class Country {

    private String name;
    private String pinYin;
    private String english;

    public Country(String name, String pinyin, String english) {
        this.name = name;
        this.pinYin = pinyin;
        this.english = english;
    }

    public String getName() {
        return name;
    }

    public String getPinYin() {
        return pinYin;
    }

    public String getEnglish() {
        return english;
    }
}
