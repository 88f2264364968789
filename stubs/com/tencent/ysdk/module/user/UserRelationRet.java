// Stand-in for Tencent's YSDK (sign-in and anti-addiction SDK), which no registry serves: only what MainActivity calls.
package com.tencent.ysdk.module.user;

public class UserRelationRet {
  public String msg = "";
}
