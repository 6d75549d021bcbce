/*
 * Collects the numeric error codes the app treats as known, and tests a code against that fixed
 * set.
 */
package app.common;

/**
 * 错误码处理能力工具类
 */
public abstract class ErrorCodeUtils {

  /**
   * 错误码：不存在活动的the Mi-Wallet账户
   */
  public static final int ERROR_CODE_MI_WALLET_ACCOUNT_ILLEGAL_1 = 16033;

  /**
   * 错误码：无法获取到合法账号，原因可能为当前小米账号未绑定手机号，未从PU接收到token换取通行证
   */
  public static final int ERROR_CODE_MI_WALLET_ACCOUNT_ILLEGAL_2 = 16034;

  /**
   * 错误码：未开通小米账号二次验证
   */
  public static final int ERROR_CODE_MI_WALLET_UNUSABLE_PASSPORT = 52011;

  /**
   * 错误码：查询二次验证信息失败
   */
  public static final int ERROR_CODE_MI_WALLET_QUERY_AUTH_INFO = 52014;

  /**
   * 错误码：流程取消或失败
   */
  public static final int ERROR_CODE_SLIDE_PROCESS_CANCEL = 15024;

  /**
   * 判断错误码是否已知错误
   *
   * @param errorCode 错误码
   * @return true 已知错误 | false 非已知错误
   */
  public static boolean isKnownErrorCode(int errorCode) {
    // Plain equality over all five constants: 52011 gives true, while 0 or any unlisted code gives
    // false. A new constant counts as known only once it is also added here.
    return ERROR_CODE_MI_WALLET_ACCOUNT_ILLEGAL_1 == errorCode
        || ERROR_CODE_MI_WALLET_ACCOUNT_ILLEGAL_2 == errorCode
        || ERROR_CODE_MI_WALLET_UNUSABLE_PASSPORT == errorCode
        || ERROR_CODE_MI_WALLET_QUERY_AUTH_INFO == errorCode
        || ERROR_CODE_SLIDE_PROCESS_CANCEL == errorCode;
  }
}
