/*
 * String codes for a tagged message format: each TAG_ constant names a field key, and the
 * FUNCTION_, RT_ERR_, ENM_ and IDX_ constants placed after a tag list the values or positions that
 * go with it. All codes are decimal text, and the same text recurs across groups, such as "2" for
 * TAG_ARRAYLEN, INTERNAL_REQUEST_PACKET and FUNCTION_PLUGIN_REGISTER. A code therefore only has
 * meaning beside the tag it was read from.
 */
package com.wellebex.esb.data;

public interface Tagdef {

    /**
     * These bound the internal tag range. As strings they compare by text, so "2" sorts after
     * "199", and a range test needs a numeric conversion first.
     */
    public final static String INTERNAL_TAG_BEGIN ="100";
    public final static String INTERNAL_TAG_END = "199";
    
    // internal 
    public final static String TAG_RAWDATALEN = "1";
    public final static String TAG_ARRAYLEN = "2";

    // for all kinds of message box
    public final static String TAG_PACKET_TYPE = "3";

    /**
     * Values of TAG_PACKET_TYPE: "0" and "1" for the ordinary pair, "2" and "3" for the internal
     * pair.
     */
    public final static String REQUEST_PACKET = "0";
    public final static String ANSWER_PACKET = "1";
    public final static String INTERNAL_REQUEST_PACKET="2";
    
    public final static String INTERNAL_ANSWER_PACKET = "3";

    // To define function names
    public final static String TAG_SUB_SYSTEM_NO = "4";
    public final static String TAG_FUNCTION_ID   = "5";

    /**
     * Values of TAG_FUNCTION_ID, grouped by tens: 2 to 10 for routing and server control, the 20s
     * for F2, the 30s for T2, and 40 to 44 for bulk and link status. "1" and "5" are not assigned.
     */
    public final static String FUNCTION_PLUGIN_REGISTER = "2";	
    public final static String FUNCTION_NBR_CHANGED  = "3";
    public final static String FUNCTION_OSPF = "4";
    public final static String FUNCTION_PUBLISH = "6";
    public final static String FUNCTION_SUBSCIBE = "7";
    
    public final static String FUNCTION_PLUGIN_MANAGE = "8";
    public final static String FUNCTION_SVR_STATUS = "9";
    public final static String FUNCTION_SVR_RESET = "10";
    
    public final static String FUNCTION_F2_REG = "20";
    public final static String FUNCTION_F2_EXCHPWD = "21";
    public final static String FUNCTION_F2_VALIDATE_CERT = "22";
    
    public final static String FUNCTION_T2_DATAPWD = "30";
    public final static String FUNCTION_T2_CHG_COMMPWD = "31";
    public final static String FUNCTION_T2_REG = "32";
    public final static String FUNCTION_T2_HEARTBEAT = "33";
    
    public final static String FUNCTION_BULK_BEGIN = "40";
    public final static String FUNCTION_BULK_DATA = "41";
    public final static String FUNCTION_BULK_END = "42";
    public final static String FUNCTION_BULK_CANCEL = "43";
    
    public final static String FUNCTION_LINK_STATUS = "44";

    /**
     * This is a function-id value, so it does not clash with TAG_APP_RESERVED, which has the same
     * text in the tag space.
     */
    public final static String FUNCTION_RELIABLE_TRANS = "59";

    // RouteInfo
    public final static String TAG_BRANCH_NO = "6";

    // ReturnCode
    public final static String TAG_RETURN_CODE = "7";
    /**
     * Return codes are signed: the processing error "-1" sits below "0", and transfer errors are
     * positive.
     */
    public final static String RT_ERR_NONE = "0";
    public final static String RT_ERR_PROCESS = "-1";
    public final static String RT_ERR_TRANSFER = "1";

    // The Data Field
    public final static String TAG_MESSAGE_BODY = "8";

    public final static String TAG_ROUTE_INFO = "9";
    /**
     * IDX_ constants are zero-based positions inside the TAG_ROUTE_INFO value, not tags, so this
     * "0" is separate from the other groups' "0".
     */
    public final static String IDX_OSPF_NAME = "0";
    public final static String IDX_NBR_NAME = "1";
    public final static String IDX_SVR_NAME = "2";
    public final static String IDX_PLUGIN_ID = "3";
    public final static String IDX_CONNECT_ID = "4";
    public final static String IDX_MEMBER_NO = "5";

    public final static String TAG_SENDER_PATH = "10";
    public final static String TAG_PACKET_ID = "11";
    public final static String TAG_SENDERID = "12";

    public final static String TAG_PRIORITY = "13";

    public final static String TAG_TTL = "14";
    public final static String TAG_LIVE_TIME = "15";
    public final static String TAG_LOAD = "16";

    /**
     * The F1 append tags run 47, 48 and 49, then jump to 56, because 50 to 55 are taken by
     * TAG_SEQUECE_NO through TAG_FILE_HEAD.
     */
    public final static String TAG_F1_APPEND_FLAG = "47";
    public final static String TAG_F1_RESERVED = "48";
    public final static String TAG_F1_APPEND_LEN = "49";
    public final static String TAG_F1_APPEND_DATA = "56";	

    public final static String TAG_F1_SENDER = "17";

    public final static String TAG_SAFE_TYPE = "18";
    /**
     * Values of TAG_SAFE_TYPE.
     */
    public final static String ENM_ST_NONE = "0";
    public final static String ENM_ST_PWD = "1";
    public final static String ENM_ST_SSL = "2";

    public final static String TAG_ERROR_NO = "19";
    public final static String TAG_ERROR_INFO = "20";

    public final static String TAG_PASSWORD = "21";

    public final static String TAG_CERT = "22";

    public final static String TAG_SERVICE_STATUS = "23";	
    public final static String ENM_CS_NONE = "0";	
    public final static String ENM_CS_OK = "1";

    public final static String TAG_CLIENT_ID = "24";
    public final static String TAG_EN_CLIENT_ID = "25";	
    public final static String TAG_DATA_PWD = "26";

    public final static String TAG_CHANGE_PWD = "27";
    /**
     * Here "0" means yes and "1" means no, the reverse of a 0/1 boolean; ENM_NP_ under
     * TAG_NBR_PROXY follows the same order.
     */
    public final static String ENM_CP_YES = "0";
    public final static String ENM_CP_NO = "1";

    public final static String TAG_OLD_COMM_PWD = "28";
    public final static String TAG_COMM_PWD = "29";

    public final static String TAG_IDENTITY_NAME = "30";

    // for license
    public final static String TAG_LICENSE_NO   = "31";	
    public final static String TAG_LICENSE_DATA = "32";

    // The value index of NSF plugin 
    public final static String IDX_MAX_SEND_PACKETS = "0";
    /**
     * Positions "0" to "3" in the plugin value list. They share their text with the route IDX_
     * constants above.
     */
    public final static String IDX_MAX_SEND_BYTES = "1";
    public final static String IDX_ROUTE_BY_NAME = "2";
    public final static String IDX_BULK_SEND = "3";

    public final static String TAG_BULK_COMMENT = "33";
    public final static String TAG_TOTAL_LEN = "34";
    public final static String TAG_PIECES_SIZE = "35";
    public final static String TAG_RECE_SESSION_ID = "36";
    public final static String TAG_PIECES_NUMBER = "37";
    public final static String TAG_PIECES_DATA = "38";
    public final static String TAG_MISS_PIECES = "39";

    /**
     * "40" to "42" here are tags and do not clash with the FUNCTION_BULK_ codes of the same text.
     */
    public final static String TAG_ROUTE_TYPE = "40";
    public final static String TAG_ROUTE_VALUE = "41";
    public final static String TAG_F1_ROUTE = "42";

    public final static String TAG_COMPRESS_ID = "43";

    public final static String TAG_INTERNAL_LICENSE_NO = "44";

    public final static String TAG_T1_HEAD = "45";
    public final static String TAG_SYSTEM_NO = "46";

    public final static String TAG_SEQUECE_NO = "50";
    public final static String TAG_MSG_CENTER_RESERVED = "51";
    public final static String TAG_TIMESTAMP = "52";
    public final static String TAG_ISSUE_TYPE = "53";
    public final static String TAG_KEY_INFO = "54";
    public final static String TAG_FILE_HEAD = "55";

    /* For Internal Task */
    public final static String TAG_INTERNAL_ROUTE   = "100";
    /**
     * Positions inside the TAG_INTERNAL_ROUTE value. They are shifted from the route-info indices:
     * the server name is "1" here but "2" in IDX_SVR_NAME.
     */
    public final static String IDX_IR_IPC_CHANNEL = "0";
    public final static String IDX_IR_SVR_NAME  = "1";    
    public final static String IDX_IR_PLUGIN_ID = "2";
    public final static String IDX_IR_CONNECT_ID = "3";
    public final static String IDX_IR_MEMBER_NO  = "4";

    public final static String TAG_NBR_FLAG     = "101";  
    /**
     * Three states, so a neighbour flag is not a simple up/down boolean.
     */
    public final static String ENM_NF_UP = "0";
    public final static String ENM_NF_DOWN = "1";
    public final static String ENM_NF_UNKNOWN = "2";

    public final static String TAG_NBR_PROXY = "102";
    public final static String ENM_NP_YES = "0";
    public final static String ENM_NP_NO = "1";

    public final static String TAG_CHANGE_FLAG = "103";
    public final static String ENM_CF_CONNECT = "0";
    public final static String ENM_CF_DISCONNECT = "1";

    public final static String TAG_FROM = "104";
    public final static String ENM_FROM_DOWN = "0";
    public final static String ENM_FROM_UP = "1";

    /**
     * "105" is left unassigned inside the internal range.
     */
    public final static String TAG_CONNECT_ID = "106";
    
    /**
     * These ordinary tags, 57 and 58, are declared after the internal ones, out of numeric order.
     */
    public final static String TAG_RELIABLE_BODY = "58";
	public final static String TAG_UNCOMPRESS_MSGBODY = "57";
	
	public final static String ENM_COMPRESS = "0";
	public final static String ENM_UNCOMPRESS = "1";

	/**
	 * Same text as FUNCTION_RELIABLE_TRANS, but in the tag space.
	 */
	public final static String TAG_APP_RESERVED   = "59";

	/**
	 * The highest ordinary tag; 60 to 63 are unassigned.
	 */
	public final static String TAG_JAVA_SENDID   = "64";
}
