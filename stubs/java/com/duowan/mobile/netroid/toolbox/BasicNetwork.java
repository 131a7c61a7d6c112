// Replacement for Netroid's network: runs requests through its HTTP stack.
package com.duowan.mobile.netroid.toolbox;

import com.duowan.mobile.netroid.stack.HurlStack;

public class BasicNetwork {

    final HurlStack stack;

    public BasicNetwork(HurlStack stack, String charset) {
        this.stack = stack;
    }
}
