/*
 * Checked exception used by the MRAID helpers to report unsupported or failed device actions, with
 * optional message and cause.
 */
package com.valdedex.engage.mraid;

public class R1MraidException extends Exception {
    public R1MraidException(){
        super();
    }

    public R1MraidException(String msg) {
        super(msg);
    }

    public R1MraidException(String msg, Throwable tr) {
        super(msg, tr);
    }

    public R1MraidException(Throwable throwable) {
        super(throwable);
    }
}
