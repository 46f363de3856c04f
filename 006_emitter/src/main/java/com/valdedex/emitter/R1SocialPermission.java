/*
 * Serializable pair of a permission name and whether it was granted, built through either
 * constructor or the static factory.
 */
package com.valdedex.emitter;

import java.io.Serializable;

public class R1SocialPermission implements Serializable {

    public R1SocialPermission() {
    }

    public R1SocialPermission(String name, boolean granted) {
        this.name = name;
        this.granted = granted;
    }

    public String name;
    /**
     * Boxed, so an object made with the no-argument constructor has granted == null rather than
     * false.
     */
    public Boolean granted;

    public static R1SocialPermission createPermission(String name, boolean granted) {
        return new R1SocialPermission(name, granted);
    }

}
