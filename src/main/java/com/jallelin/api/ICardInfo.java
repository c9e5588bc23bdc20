/*
 * Holds what an ICard read leaves behind, one plain public field per item, with no logic of its
 * own. ICard sets type and then fills only the group of fields for that kind of card, so the other
 * groups stay null. The tests show text fields kept as read, space-padded where the card's field
 * is longer than its content.
 */
package com.jallelin.api;

/**
 * 身份证信息: the fields that ICard fills in. type 0 is the ID card (the plain fields), 1 the
 * 港澳台 residence permit (gat_*), 2 the foreign permanent residence card (fpr_*).
 */
public class ICardInfo {

    public int type;
    public byte[] photo;
    /**
     * Filled only by ReadAll, and only when the reader has fingerprint data; otherwise it stays
     * null.
     */
    public byte[] finger;

    // 二代身份证
    public String name;
    /**
     * Already turned into text, for example code 1 to 男, 2 to 女 and 9 to 未说明.
     */
    public String sex;
    public String nation_str;
    public String birth_year;
    public String birth_month;
    public String birth_day;
    public String address;
    public String id_num;
    public String sign_office;
    public String useful_s_date_year;
    public String useful_s_date_month;
    public String useful_s_date_day;
    public String useful_e_date_year;
    public String useful_e_date_month;
    public String useful_e_date_day;

    // 外国人永久居留证
    public String fpr_name;
    public String fpr_sex;
    public String fpr_id_num;
    public String fpr_nation_str;
    public String fpr_chn_name;
    public String fpr_useful_s_date_year;
    public String fpr_useful_s_date_month;
    public String fpr_useful_s_date_day;
    public String fpr_useful_e_date_year;
    public String fpr_useful_e_date_month;
    public String fpr_useful_e_date_day;
    /**
     * The three fpr_birth fields come from one eight-digit date: 19700203 gives 1970, 02 and 03.
     */
    public String fpr_birth_year;
    public String fpr_birth_month;
    public String fpr_birth_day;
    public String fpr_IDVersion;
    public String fpr_sign_office;

    // 港澳台居住证
    public String gat_name;
    public String gat_sex;
    public String gat_birth_year;
    public String gat_birth_month;
    public String gat_birth_day;
    public String gat_address;
    public String gat_id_num;
    public String gat_sign_office;
    public String gat_useful_s_date_year;
    public String gat_useful_s_date_month;
    public String gat_useful_s_date_day;
    public String gat_useful_e_date_year;
    public String gat_useful_e_date_month;
    public String gat_useful_e_date_day;
    public String gat_pass_num;
    public String gat_issues_num;
}
