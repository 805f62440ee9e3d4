/*
 * Holds request settings as static constants: a server base and a socket endpoint that can be
 * overridden with JVM system properties, plus a fixed socket IP and port. Relative endpoint paths
 * beginning with "/" are grouped by feature under comment headings, alongside a few numeric
 * settings and a network-error text. Fields set from literals are compile-time constants that Java
 * copies into the classes using them, so changing one needs those classes recompiled. The two
 * values read with System.getProperty are resolved once, when this class is initialized.
 */
package com.dorsator.sharingcar.util;

/**
 * 请求常量类
 */
public class Const {

    /**
     * A bare int with no unit or meaning given here.
     */
    public static final int SC_SIZE = 10;

    /**
     * 微信appid，实际使用需要自己的
     */
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";

    /**
     * SC文本
     */
    public static final String SC_NET_TXT = "当前网络连接异常，请检查网络后重试！";

    /**
     * SC联盟执行距离
     */
    public static final int SC_DISTANCE = 100;

    /**
     * 上门离开距离
     */
    public static final int SC_DISTANCE2 = 100;


    /**
     * A complete download-page URL, not a path relative to SC_HOST.
     */
    public static final String SC_DOWNLOAD =
            "http://www.wandoujia.com/apps/com.dorsator.sharingcar";

    /**
     * socket连接的IP
     */
    public static final String SC_SOCKET_IP = "203.0.113.10";

    /**
     * socket连接的端口
     */
    public static final int SC_SOCKET_PORT = 9292;

    /**
     * HOST
     */
    public static final String SC_HOST =
            System.getProperty("sc.host", "http://203.0.113.10:7789/api");

    /**
     * The default uses the same host and port as SC_SOCKET_IP and SC_SOCKET_PORT, but as a
     * separate literal. Changing those two constants does not change this value; only the
     * "sc.socket" property overrides it, and only if set before this class initializes.
     */
    public static final String SC_SOCKET =
            System.getProperty("sc.socket", "ws://203.0.113.10:9292");

    /**
     * 发送短信
     */
    public static final String SC_SMS = "/user/get";

    /**
     * 发送短信新
     */
    public static final String SC_SMS_NEW = "/user/getdx";


    /**
     * 注册
     */
    public static final String SC_REGIST
            = "/user/register";


    /**
     * 登录
     */
    public static final String SC_LOGIN = "/user/login";

    /**
     * Bind path in the message group, beside the find and lock paths further down.
     */
    public static final String SC_SOCKET_BIND = "/msg/bind";

    /**
     * A complete URL on an outside recognition service, with scheme and host, unlike the relative
     * paths around it.
     */
    public static final String SC_DRIVER_RECOGNIZE
            ="http://jiashi.market.alicloudapi.com/driverlicenserecognition/recognize";

    /**
     * Paired with SC_VERIFY_GETDATA below: one path writes the verify data, the other reads it
     * back.
     */
    public static final String SC_VERIFY_SETDATA = "/verify/setdata";
    public static final String SC_VERIFY_GETDATA = "/verify/getdata";
    /**
     * Auth-image upload has its own path, separate from the general SC_IMAGE_UPLOAD.
     */
    public static final String SC_UPLOAD_AUTHIMG = "/upload/authimg";

    /**
     * Path under the public group, like SC_PUBLIC_ABOUT, SC_PUBLIC_GUIDE and SC_PUBLIC_OPINION.
     */
    public static final String SC_PUBLIC_ALL = "/public/all";
    /**
     * General image upload path, distinct from SC_UPLOAD_AUTHIMG.
     */
    public static final String SC_IMAGE_UPLOAD = "/upload/uploadimg";

    /**
     * User index path in the user group.
     */
    public static final String SC_USER_INDEX = "/user/index";

    /**
     * The news paths here (category list, article list, article info) share the "/news" prefix
     * with SC_NEWS_CAROUSEL at the end of the class.
     */
    public static final String SC_CATEGORY_LIST = "/news/categorylist";

    /**
     * Article list path under "/news".
     */
    public static final String SC_ARTICLE_LIST = "/news/articlelist";

    /**
     * Single-article path under "/news".
     */
    public static final String SC_ARTICLE_INFO = "/news/articleinfo";

    /**
     * 钱包的跳转
     */
    public static final String SC_MONEYBAG = "/user/moneybag";


    // 我的
    /**
     * 我的车
     */
    public static final String SC_MYCAR_LIST = "/mycar/list";

    /**
     * 今日收入
     */
    public static final String SC_MYCAR_DAYIN = "/mycar/dayin";

    /**
     * 近一月收入
     */
    public static final String SC_MYCAR_MONTHIN = "/mycar/monthin";

    /**
     * 总收入
     */
    public static final String SC_MYCAR_ALLIN = "/mycar/allin";

    /**
     * 信息
     */
    public static final String SC_MYCAR_INFOCAR = "/mycar/infocar";

    /**
     * 所有上车
     */
    public static final String SC_MYCAR_CARDIE = "/mycar/cardie";


    // 站内信

    /**
     * 站内信
     */
    public static final String SC_USER_MSG = "/user/msg";

    /**
     * 站内信详情
     */
    public static final String SC_USER_MSGINFO = "/user/msginfo";

    /**
     * 获取版本信息
     */
    public static final String SC_USER_VERSIONGET = "/user/versionget";

    /**
     * 分享路径
     */
    public static final String SC_USERACTIVE_ROAD = "/useractive/road";

    /**
     * 赠送
     */
    public static final String SC_USER_GIVEINFO = "/user/giveinfo";

    // 关于
    /**
     * 关于
     */
    public static final String SC_PUBLIC_ABOUT = "/public/about";

    /**
     * 操作条例
     */
    public static final String SC_PUBLIC_GUIDE = "/public/guide";

    /**
     * 意见反馈
     */
    public static final String SC_PUBLIC_OPINION = "/public/opinion";

    // 入盟
    /**
     * 操作指南
     */
    public static final String SC_ALLIANCE_GUIDE = "/alliance/guide";

    /**
     * 加入联盟
     */
    public static final String SC_JOIN_INDEX = "/join/index";

    /** 加入联盟 */
    public static final String SC_JOIN_ALLIANCE = "/join/alliance";

    // 钱包
    /**
     * 余额数据
     */
    public static final String SC_WALLET_LIST = "/wallet/getbill";

    /** 充值金额 */
    public static final String SC_WALLET_RECHARGE = "/wallet/recharges";

    /** 提现 */
    public static final String SC_MONEYBAG_WITHDRAW = "/moneybag/withdraw";
    /**
     * First of three "/brules" paths; SC_BRULES_DETAIL and SC_BRULES_PAY sit at the end of the
     * class.
     */
    public static final String SC_BRULES_LIST = "/brules/list";

    // 车
    /**
     * 寻车
     */
    public static final String SC_THIRD_FIND = "/msg/find";

    /**
     * 锁车
     */
    public static final String SC_THIRD_LOCK = "/msg/door";

    /** 车辆状态判定 */
    public static final String SC_USERCAR_JUDGEUSERSTATUS = "/usecar/judgeuserstatus";

    /**
     * One of several cancel paths: this one, SC_USERCAR_CONFIRMCANCEL and
     * SC_USERCAR_CONFIRMBACKCAR are separate endpoints, not aliases.
     */
    public static final String SC_USERCAR_ORDERCANCEL = "/usecar/ordercancel";

    /** 问题生成订单 */
    public static final String SC_USERCAR_ORDERPAY = "/usecar/orderpay";

    /** 获得信息*/
    public static final String SC_USERCAR_STEP1 = "/usecar/step1";

    /** 操作上下车*/
    public static final String SC_USERCAR_STEP2 = "/usecar/step2";

    /** 取消订单*/
    public static final String SC_USERCAR_CONFIRMCANCEL = "/usecar/confirmcancel";

    /** 展示车型状况*/
    public static final String SC_USERCAR_INDEX = "/usecar/index";

    /** 选择车源*/
    public static final String SC_USERCAR_GETCARS = "/usecar/getcars";

    /** 收车*/
    public static final String SC_USERCAR_BACKCAR = "/usecar/backcar";

    /** 收车后取消订单*/
    public static final String SC_USERCAR_CONFIRMBACKCAR = "/usecar/confirmbackcar";

    /** 单次费用结算*/
    public static final String SC_USERCAR_OPONE = "/usecar/opone";

    /** 订单信息*/
    public static final String SC_ORDER_ORDERINFO = "/order/getorderinfo";

    /** 预约扫面信息*/
    public static final String SC_FACECOMMON_FACEORDERINFO = "/facecommon/faceorderinfo";

    /** 生成预约订单*/
    public static final String SC_FACECOMMON_FINISHFACE = "/facecommon/finishface";

    /** 首页生成订单*/
    public static final String SC_FACECOMMON_INDEX = "/facecommon/index";

    /** 上门收取押金*/
    public static final String SC_FACETOUSE_CANCELWITHMONEY = "/facetouse/cancelwithmoney";

    /** 上门放弃*/
    public static final String SC_FACETOUSE_APPLYUSERWAITCANCEL = "/facetouse/applyuserwaitcancel";

    /** 上门验车*/
    public static final String SC_FACETOUSE_APPLYCAR = "/facetouse/applycar";

    /** 到店拒绝*/
    public static final String SC_FACETOUSER_REFUSEACCEPTCAR = "/facetouse/refuseacceptcar";

    /** 获取等待验车车辆*/
    public static final String SC_FACETOUSER_CARLIST = "/facetouse/carlist";

    /** 到店选车单人*/
    public static final String SC_FACETOUSER_SELECTUSER = "/facetouse/selectuser";

    /** 到店取消*/
    public static final String SC_FACETOUSER_CANCEL = "/facetouse/cancel";

    /**
     * 还车
     */
    public static final String SC_FACETOUSER_BACK = "/facetouse/back";

    /** 到店选车获取申请用户*/
    public static final String SC_FACETOUSER_APPLYUSERLIST = "/facetouse/applyuserlist";

    /**
     * Belongs with the "/news" paths listed earlier.
     */
    public static final String SC_NEWS_CAROUSEL = "/news/carousel";

    /**
     * Detail path in the "/brules" group that starts with SC_BRULES_LIST.
     */
    public static final String SC_BRULES_DETAIL = "/brules/detail";

    /**
     * Pay path in the same "/brules" group.
     */
    public static final String SC_BRULES_PAY = "/brules/pay";

}
