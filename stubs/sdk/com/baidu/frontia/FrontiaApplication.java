// Plain stand-in for Baidu frontia's FrontiaApplication (the SDK can't be had here):
// an ordinary Application; the push service it would start is not rebuilt.
package com.baidu.frontia;

import android.app.Application;

public class FrontiaApplication extends Application {
}
