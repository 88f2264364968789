// Stand-in for Tencent's YSDK (sign-in and anti-addiction SDK), which no registry serves: only what MainActivity calls.
package com.tencent.ysdk.module.user;

public class UserLoginRet {
  public int flag = 0;
  public String msg = "";
  public int loginType = 0;

  public int getLoginType() {
    return loginType;
  }
}
