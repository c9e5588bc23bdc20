/*
 * Wraps the native RskApi card-reader calls in static helpers that return the native status code,
 * with 0 meaning success. Read, ReadAll and ReadAddress first run FindCard. They then fetch a raw
 * buffer whose leading 16-bit lengths split it into a UTF-16LE text block, a photo and, for
 * ReadAll, a fingerprint. DecodeByte decodes the text block into a 128-char array, and PareseICard
 * picks one of three fixed-offset layouts by the char at index 124 and fills the matching fields
 * of the caller's ICardInfo. ReadSAM instead formats a 16-byte SAM identifier into a dotted and
 * dashed string.
 */
package com.jallelin.api;

public class ICard {

    public static int OpenPort(){
        return RskApi.ICardOpenPort();
    }
    public static int SetPort(String serialName){
        return RskApi.ICardSetSerial(serialName);
    }
    public static int Open(){
        return RskApi.ICardOpenPower();
    }
    public static int Close(){
        return RskApi.ICardClosePower();
    }
    public static int ResetSAM(){
        return RskApi.ICardResetSAM();
    }
    public static int GetSAM(){
        return RskApi.ICardResetSAM();
    }
    /**
     * Writes samcode[0] only when the native read returns 0, so the caller must pass an array of
     * at least one element and check the return value; on failure samcode is left as it was. The
     * result is two hex pieces of buf joined by a dot, then three 4-byte groups from offsets 4, 8
     * and 12, separated by dashes. Each group is passed to bytesToInt with its bytes in reverse
     * order.
     */
    public static int ReadSAM(String[] samcode){
        byte[] buf = new byte[16];
        int[] num = new int[1];
        int ret;
        ret = RskApi.ICardReadSAM(buf, num);
        if (ret == 0){
            String temp = PublicMethod.bytesToHexString(buf,0,1);
            String temp2 = PublicMethod.bytesToHexString(buf, 2, 3);
            byte[] temp3 =new byte [4];
            System.arraycopy(buf, 4, temp3, 0, 4);
            byte[] temp4 =new byte [4];
            System.arraycopy(buf, 8, temp4, 0, 4);
            byte[] temp5 =new byte [4];
            System.arraycopy(buf, 12, temp5, 0, 4);
            StringBuffer sb = new StringBuffer();
            sb.append(temp);
            sb.append(".");
            sb.append(temp2);
            sb.append("-");
            // The first group is appended as a plain decimal with no padding, unlike the two
            // groups after it.
            sb.append(PublicMethod.bytesToInt(temp3[3], temp3[2], temp3[1], temp3[0]));
            sb.append("-");
            String temp6 = Long.toString(PublicMethod.bytesToInt(temp4[3], temp4[2], temp4[1], temp4[0]));
            // Values of ten digits or fewer are left-padded to exactly ten: "0000000000" + "12345"
            // keeps its last ten chars, 0000012345. Longer strings are appended whole.
            if (temp6.length()>10){
                sb.append(temp6);
            }else {
                temp6 = "0000000000" + temp6;
                sb.append(temp6.substring(temp6.length() - 10, temp6.length()));
            }
            sb.append("-");
            // Same ten-digit padding for the third group, taken from bytes 12 to 15.
            temp6 = Long.toString(PublicMethod.bytesToInt(temp5[3], temp5[2], temp5[1], temp5[0]));
            if (temp6.length()>10){
                sb.append(temp6);
            }else {
                temp6 = "0000000000" + temp6;
                sb.append(temp6.substring(temp6.length() - 10, temp6.length()));
            }
            samcode[0] = sb.toString();
        }
        return ret;
    }

    /**
     * Tries RskApi.ICardFind at most twice, as count-- > 0 runs the body for count 2 and 1, and
     * stops at the first 0. It then calls ICardSelect and returns 0 in every case, whatever either
     * native call returned.
     */
    protected static int FindCard(){
        int ret = 1 ;
        int count = 2 ;

        while (count-- > 0){
            ret = RskApi.ICardFind();
            if (ret == 0){
                break ;
            }
        }
        RskApi.ICardSelect();
        ret = 0 ;
        return ret;
    }

    /**
     * Expects the native buffer to start with two 16-bit lengths, each built with two zero bytes
     * in front: text in bytes 0-1 and photo in bytes 2-3. The text begins at offset 4 and the
     * photo follows right after it. For example, uLen 256 and pLen 1024 put the text in bytes
     * 4..259 and the photo in bytes 260..1283. Any exception while decoding or copying, such as
     * lengths running past the 1500-byte buffer or text over 128 chars, turns the result into 1.
     * Fields already set on mCard stay set.
     */
    public static int Read(ICardInfo mCard){
        byte[] mByte = new byte[1500];
        int[] len = new int[1];
        int chkint = 1 ;
        chkint = FindCard();
        if (chkint != 0) return chkint ;
        chkint = RskApi.ICardRead(mByte, len);
        if (chkint == 0){
            int uLen = 0 ;
            int pLen = 0 ;
            uLen = PublicMethod.bytesToInt((byte) 0x0,(byte)0x0,mByte[0],mByte[1]);
            pLen = PublicMethod.bytesToInt((byte) 0x0,(byte)0x0,mByte[2],mByte[3]);
            try {
                char[] user = new char[128];
                DecodeByte(mByte, 4, uLen, user);
                PareseICard(user,mCard);
                // The photo is replaced here even when pLen is 0, which gives an empty array.
                mCard.photo = new byte[pLen];
                System.arraycopy(mByte, 4 + uLen, mCard.photo, 0, pLen);
            } catch (Exception e) {
                chkint = 1 ;
            }
        }
        return chkint;
    }

    /**
     * Same as Read, but a third 16-bit length in bytes 4-5 gives the fingerprint size. The text
     * therefore starts at offset 6, the photo at 6 + uLen and the fingerprint at 6 + uLen + pLen,
     * all within a 2600-byte buffer. Unlike Read, photo and finger are replaced only when their
     * length is above 0, so a zero length leaves whatever mCard already held.
     */
    public static int ReadAll(ICardInfo mCard){
        byte[] mByte = new byte[2600];
        int[] len = new int[1];
        int chkint = 1 ;
        chkint = FindCard();
        if (chkint != 0) return chkint ;

        chkint = RskApi.ICardReadAll(mByte, len);
        if (chkint == 0){
            int uLen = 0 ;
            int pLen = 0 ;
            int fLen = 0 ;
            uLen = PublicMethod.bytesToInt((byte) 0x0,(byte)0x0,mByte[0],mByte[1]);
            pLen = PublicMethod.bytesToInt((byte) 0x0,(byte)0x0,mByte[2],mByte[3]);
            fLen = PublicMethod.bytesToInt((byte) 0x0,(byte)0x0,mByte[4],mByte[5]);
            try {
                char[] user = new char[128];
                DecodeByte(mByte, 6, uLen, user);
                PareseICard(user,mCard);

                if (pLen > 0){
                    mCard.photo = new byte[pLen];
                    System.arraycopy(mByte, 6 + uLen, mCard.photo, 0, pLen);
                }
                if (fLen > 0){
                    mCard.finger = new byte[fLen];
                    System.arraycopy(mByte, 6 + uLen + pLen, mCard.finger, 0, fLen);
                }
            } catch (Exception e) {
                chkint = 1 ;
            }
        }
        return chkint;
    }

    /**
     * Returns only a status code: the native result, or 1 if decoding the len[0] bytes from offset
     * 6 throws.
     */
    public static int ReadAddress(){
        byte[] mByte = new byte[100];
        int[] len = new int[1];
        int chkint = 1 ;
        chkint = FindCard();
        if (chkint != 0) return chkint ;

        chkint = RskApi.ICardReadAddress(mByte, len);
        if (chkint == 0){
            int uLen = 0 ;
            uLen = len[0];
            try {
                char[] user = new char[128];
                DecodeByte(mByte, 6, uLen, user);
            } catch (Exception e) {
                chkint = 1 ;
            }
        }
        return chkint ;
    }

    // 身证信息转换
    static void DecodeByte(byte[] mByte,int pos,int Len,char[] user)
            throws Exception{
        // Prefixes the copied bytes with FF FE, a byte order mark that makes Java's UTF-16 decoder
        // read the rest as little-endian; without it the decoder assumes big-endian and every char
        // comes out byte-swapped. Len should be even for a clean decode. More than 256 bytes
        // yields over 128 chars, which overflows user and throws ArrayIndexOutOfBoundsException
        // for the caller to catch. Chars past the decoded text keep the '\0' the array was created
        // with.
        byte[] mB = new byte[Len+2];
        mB[0] = (byte)0xff;
        mB[1] = (byte)0xfe;
        System.arraycopy(mByte, pos, mB, 2, Len);
        String Str = new String(mB, "UTF-16");
        char[] cB = Str.toCharArray();
        for (int i = 0; i < cB.length; i++) {
            user[i] = cB[i];
        }
    }

// 解析身份证信息
    private static void PareseICard(char[] user, ICardInfo mCard) {
        String type = String.copyValueOf(user, 124, 1);
        if(type.equals("J")){
            mCard.type = 1 ;//港澳台居住证
            // The type 1 layout shares the type 0 offsets for name, sex, birth date, address, id
            // number, office and validity dates. It skips chars 16-17 and adds a pass number at
            // 110-118 and an issue count at 119-120.
            PareseGAT(user,mCard);
        } else if(type.equals("I")){
            mCard.type = 2 ;//外国人永久居留证
            // The type 2 layout fills only the fpr_ fields: a 60-char name at 0-59, then ranges
            // running back to back up to index 123, just before the marker.
            PareseFPR(user,mCard);
        }
        else{
            mCard.type = 0 ;//二代身份证
            // The type 0 layout is the only one that reads the two nation digits at 16-17.
            PareseItem(user,mCard);
        }
    }

    //外国人永久居留证信息
    private static void PareseFPR(char[] user, ICardInfo mCard) {
        // 姓名
        mCard.fpr_name = String.copyValueOf(user, 0 , 60);
        // 性别
        mCard.fpr_sex = parseSex(String.copyValueOf(user, 60 , 1));
        // 证件号
        mCard.fpr_id_num = String.copyValueOf(user, 61 , 15);
        // 国籍(地区)代码
        mCard.fpr_nation_str = String.copyValueOf(user, 76 , 3);
        // 中文姓名
        mCard.fpr_chn_name = String.copyValueOf(user,79,15);
        // 有效开始日期
        mCard.fpr_useful_s_date_year = String.copyValueOf(user, 94 , 4);
        // Each date is an 8-char YYYYMMDD run kept as text: chars 94-101 split into year 94-97,
        // month 98-99 and day 100-101.
        mCard.fpr_useful_s_date_month = String.copyValueOf(user, 98 , 2);
        mCard.fpr_useful_s_date_day = String.copyValueOf(user, 100 , 2);
        // 有效结束日期
        mCard.fpr_useful_e_date_year = String.copyValueOf(user, 102 , 4);
        mCard.fpr_useful_e_date_month = String.copyValueOf(user, 106 , 2);
        mCard.fpr_useful_e_date_day = String.copyValueOf(user, 108 , 2);
        // 出生日期
        mCard.fpr_birth_year = String.copyValueOf(user, 110 , 4);
        mCard.fpr_birth_month = String.copyValueOf(user, 114 , 2);
        mCard.fpr_birth_day = String.copyValueOf(user, 116 , 2);
        // 证件版本号
        mCard.fpr_IDVersion = String.copyValueOf(user, 118 , 2);
        // 发证机关代码
        mCard.fpr_sign_office = String.copyValueOf(user, 120 , 4);
    }

    //港澳台居住证信息
    private static void PareseGAT(char[] user, ICardInfo mCard) {
        // The name here is 15 chars, not the 60 of the type 2 layout.
        mCard.gat_name = String.copyValueOf(user, 0 , 15);
        // 性别
        mCard.gat_sex = parseSex(String.copyValueOf(user, 15 , 1));
        // 出生日期
        mCard.gat_birth_year = String.copyValueOf(user,18, 4);
        mCard.gat_birth_month = String.copyValueOf(user, 22, 2);
        mCard.gat_birth_day = String.copyValueOf(user, 24, 2);
        // 住址
        mCard.gat_address = String.copyValueOf(user,26, 35);
        // 身份证件号码
        mCard.gat_id_num = String.copyValueOf(user,61, 18);
        // 签发机关
        mCard.gat_sign_office = String.copyValueOf(user, 79 , 15);
        // 有效开始日期
        mCard.gat_useful_s_date_year = String.copyValueOf(user, 94 , 4);
        mCard.gat_useful_s_date_month = String.copyValueOf(user, 98 , 2);
        mCard.gat_useful_s_date_day = String.copyValueOf(user, 100 , 2);
        // 有效结束日期
        mCard.gat_useful_e_date_year = String.copyValueOf(user, 102 , 4);
        mCard.gat_useful_e_date_month = String.copyValueOf(user, 106 , 2);
        mCard.gat_useful_e_date_day = String.copyValueOf(user, 108 , 2);
        // 通行证号码
        mCard.gat_pass_num = String.copyValueOf(user, 110, 9);
        // 签发次数
        mCard.gat_issues_num = String.copyValueOf(user,119, 2);
    }

    //二代证信息
    static void PareseItem(char[] user, ICardInfo mCard) {
        // 姓名
        mCard.name = String.copyValueOf(user, 0 , 15);
        // 性别
        mCard.sex = parseSex(String.copyValueOf(user, 15 , 1));
        // 民族
        String nationNum = String.copyValueOf(user, 16,2);
        try {  // 代码解析出现异常，则继续获取其他信息
            // For example, "01" parses to 1 and maps to 汉. A number parseNation does not list also
            // yields an empty string, from its initial value.
            mCard.nation_str = parseNation(Integer.valueOf(nationNum));
        }catch (Exception e){
            // Integer.valueOf throws NumberFormatException on non-digits or on padding such as "
            // 1" or "\0\0", which ends up here.
            mCard.nation_str = "";
        }

        // 出生日期
        mCard.birth_year = String.copyValueOf(user,18, 4);
        mCard.birth_month = String.copyValueOf(user, 22, 2);
        mCard.birth_day = String.copyValueOf(user, 24, 2);
        // 住址
        mCard.address = String.copyValueOf(user,26, 35);
        // 证件号码
        mCard.id_num = String.copyValueOf(user,61, 18);
        // 签发机关
        mCard.sign_office = String.copyValueOf(user, 79 , 15);
        // 有效开始日期
        mCard.useful_s_date_year = String.copyValueOf(user, 94 , 4);
        mCard.useful_s_date_month = String.copyValueOf(user, 98 , 2);
        mCard.useful_s_date_day = String.copyValueOf(user, 100 , 2);
        // 有效结束日期
        mCard.useful_e_date_year = String.copyValueOf(user, 102 , 4);
        mCard.useful_e_date_month = String.copyValueOf(user, 106 , 2);
        mCard.useful_e_date_day = String.copyValueOf(user, 108 , 2);
    }
    // 性别转换
    static  String  parseSex(String sex)
    {
        // Codes 1, 2, 0 and 9 get labels. Any other char, including '\0' from short text, gives an
        // empty string.
        String sex_str;
        if (sex.equals("1")){
            sex_str = "男";
        } else if (sex.equals("2")){
            sex_str = "女";
        } else if (sex.equals("0")){
            sex_str = "未知";
        } else if (sex.equals("9")){
            sex_str = "未说明";
        } else
            sex_str = "";

        return sex_str;
    }
    // 民族转换
    static String parseNation(int nationNum){
        // Codes 1 to 56 plus 81, 98 and 99 have names. Every other number keeps this empty string,
        // since the switch has no default.
        String nation_str = "";
        switch (nationNum){
            case 1: nation_str = "汉"; break;
            case 2: nation_str = "蒙古"; break;
            case 3: nation_str = "回"; break;
            case 4: nation_str = "藏"; break;
            case 5: nation_str = "维吾尔"; break;
            case 6: nation_str = "苗"; break;
            case 7: nation_str = "彝"; break;
            case 8: nation_str = "壮"; break;
            case 9: nation_str = "布依"; break;
            case 10: nation_str = "朝鲜"; break;
            case 11: nation_str = "满"; break;
            case 12: nation_str = "侗"; break;
            case 13: nation_str = "瑶"; break;
            case 14: nation_str = "白"; break;
            case 15: nation_str = "土家"; break;
            case 16: nation_str = "哈尼"; break;
            case 17: nation_str = "哈萨克"; break;
            case 18: nation_str = "傣"; break;
            case 19: nation_str = "黎"; break;
            case 20: nation_str = "傈僳"; break;
            case 21: nation_str = "佤"; break;
            case 22: nation_str = "畲"; break;
            case 23: nation_str = "高山"; break;
            case 24: nation_str = "拉祜"; break;
            case 25: nation_str = "水"; break;
            case 26: nation_str = "东乡"; break;
            case 27: nation_str = "纳西"; break;
            case 28: nation_str = "景颇"; break;
            case 29: nation_str = "柯尔克孜"; break;
            case 30: nation_str = "土"; break;
            case 31: nation_str = "达斡尔"; break;
            case 32: nation_str = "仫佬"; break;
            case 33: nation_str = "羌"; break;
            case 34: nation_str = "布朗"; break;
            case 35: nation_str = "撒拉"; break;
            case 36: nation_str = "毛南"; break;
            case 37: nation_str = "仡佬"; break;
            case 38: nation_str = "锡伯"; break;
            case 39: nation_str = "阿昌"; break;
            case 40: nation_str = "普米"; break;
            case 41: nation_str = "塔吉克"; break;
            case 42: nation_str = "怒"; break;
            case 43: nation_str = "乌孜别克"; break;
            case 44: nation_str = "俄罗斯"; break;
            case 45: nation_str = "鄂温克"; break;
            case 46: nation_str = "德昂"; break;
            case 47: nation_str = "保安"; break;
            case 48: nation_str = "裕固"; break;
            case 49: nation_str = "京"; break;
            case 50: nation_str = "塔塔尔"; break;
            case 51: nation_str = "独龙"; break;
            case 52: nation_str = "鄂伦春"; break;
            case 53: nation_str = "赫哲"; break;
            case 54: nation_str = "门巴"; break;
            case 55: nation_str = "珞巴"; break;
            case 56: nation_str = "基诺"; break;
            case 99: nation_str = "外国血统中国籍人士"; break;
            case 98: nation_str = "其他"; break;
            case 81: nation_str = "穿青人"; break;
        }
        return nation_str;
    }

}
