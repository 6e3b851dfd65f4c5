// Stand-in for the Tencent QQ SDK (com.tencent.tauth), which no registry serves: only the members this app calls.
package com.tencent.tauth;

/** An error from a QQ call; the stand-in never reports one and the app reads none of its members. */
public class UiError {
}
