/*
 * Holds shared compile-time constants as plain string and char values: short key names, the
 * literal texts "true" and "false", request paths under "/open/", and separator characters.
 */
package com.zennotec.com.open.util;

/** 
 * 类 名: OpenConsts.java  <br>
 */
public class OpenConsts {
    /**
     * 默认编码UTF-8
     */
    public static final String UTF8 = "UTF-8";

    /**
     * These constants hold only the key names "misId" and "misPwd", never an id or password value.
     */
    public static final String MIS_ID = "misId";
    public static final String MIS_PASSWORD = "misPwd";

    /**
     * The key texts mix styles: "ccServerUrl" is camelCase while "http_so_timeout" uses
     * underscores, so any lookup must match each text exactly.
     */
    public static final String CC_SERVER_URL = "ccServerUrl";
    public static final String HTTP_CLIENT_SO_TIMEOUT = "http_so_timeout";
    /**
     * The results are Strings, not booleans, so they must be compared with equals rather than ==.
     */
    public static final String RESULT_TRUE = "true";
    public static final String RESULT_FALSE = "false";

    /**
     * Each path starts with a slash and ends in ".do", and they fall under four prefixes:
     * /open/tree, /open/token, /open/resource and /open/cocall.
     */
    public static final String PATH_QUERYDOMAINS = "/open/tree/queryDomains.do";
    public static final String PATH_QUERYDOMAINTREE = "/open/tree/queryDomainTree.do";
    public static final String PATH_GETUSER = "/open/tree/getUser.do";
    public static final String PATH_GETUSERBYID = "/open/tree/getUserById.do";
    public static final String PATH_GETUSERSTATUS = "/open/tree/getUserStatus.do";
    public static final String PATH_GETUSERSTATUSBYID = "/open/tree/getUserStatusById.do";
    public static final String PATH_VALIDUSER = "/open/tree/validUser.do";
    public static final String PATH_GETUSERINFO = "/open/tree/getUserInfo.do";
    public static final String PATH_GETUSERINFOBYID = "/open/tree/getUserInfoById.do";
    public static final String PATH_UPDATEUSER = "/open/tree/updateUser.do";
    public static final String PATH_UPDATEUSERINFO = "/open/tree/updateUserInfo.do";
    public static final String PATH_UPDATEUSERPWD = "/open/tree/updateUserPwd.do";
    public static final String PATH_ADDUSER = "/open/tree/addUser.do";
    public static final String PATH_DELETEUSER = "/open/tree/deleteUser.do";
    public static final String PATH_DELETEUSERBYID = "/open/tree/deleteUserById.do";
    public static final String PATH_ADDGROUP = "/open/tree/addGroup.do";
    public static final String PATH_UPDATEGROUP = "/open/tree/updateGroup.do";
    public static final String PATH_DELETEGROUP = "/open/tree/deleteGroup.do";
    public static final String PATH_ATTACHGROUPUSER = "/open/tree/attachGroupUser.do";
    public static final String PATH_DETACHGROUPUSER = "/open/tree/detachGroupUser.do";
    public static final String PATH_SHIFTGROUPUSER = "/open/tree/shiftGroupUser.do";
    public static final String PATH_UPDATEPRIDGROUP = "/open/tree/updatePriDGroup.do";
    public static final String PATH_REQUESTTOKEN = "/open/token/requestToken.do";
    /**
     * The constant names begin with UDPATE, while their path texts end in imformUserSubscript.do
     * and imformAllSubscripts.do.
     */
    public static final String PATH_UDPATEUSERSUBSCRIPT = "/open/resource/imformUserSubscript.do";
    public static final String PATH_UDPATEALLSUBSCRIPT = "/open/resource/imformAllSubscripts.do";
    public static final String PATH_SENDMISMESSAGE = "/open/cocall/sendMisMessage.do";
    public static final String PATH_SENDMISCALENDAR = "/open/cocall/sendMisCalendar.do";

    //分割符
    public static final char SEPERATOR = ';';
    /**
     * Unlike the single ';' above, this holds three characters: ';', '\r' and '\n'. Used as a
     * delimiter set, it would split "a;b\r\nc" into a, b and c.
     */
    public static final String SEPERATOR_CHARS = ";\r\n";
}
