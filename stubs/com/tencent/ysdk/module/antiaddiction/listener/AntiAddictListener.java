// Stand-in for Tencent's YSDK (sign-in and anti-addiction SDK), which no registry serves: only what MainActivity calls.
package com.tencent.ysdk.module.antiaddiction.listener;

import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;

public interface AntiAddictListener {
  void onTimeLimitNotify(AntiAddictRet ret);

  void onLoginLimitNotify(AntiAddictRet ret);
}
