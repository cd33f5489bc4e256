// Stand-in for the old Android licence library's ResponseData (a licence server's reply);
// no caller reads any of it.
package com.android.vending.licensing;

public class ResponseData {
}
