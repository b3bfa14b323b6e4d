/*
 * Holds a key string and a ready flag, false at first, for a SkyBookView, and returns a fixed
 * interface name.
 */
package com.syrevan.epub;

final class ConfigHolder {
    final SkyBookView controller;
    String key;
    boolean ready;

    ConfigHolder(SkyBookView controller) {
        this.controller = controller;
        this.key = new String();
        this.ready = false;
    }

    public String getInterfaceName() {
        return "GJI";
    }
}
