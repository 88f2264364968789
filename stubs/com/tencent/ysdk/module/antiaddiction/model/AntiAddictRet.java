// Stand-in for Tencent's YSDK (sign-in and anti-addiction SDK), which no registry serves: only what MainActivity calls.
package com.tencent.ysdk.module.antiaddiction.model;

public class AntiAddictRet {
  public int ret = 0;
  public String ruleFamily = "";
  public int type = 0;
  public int modal = 0;
  public String title = "";
  public String content = "";
  public String url = "";
}
