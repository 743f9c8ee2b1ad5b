/*
 * Returns one random id for the install: the first getUuid call makes it and commits it to private
 * preferences, and later calls read the same string back.
 */
package com.velteno.liboffers.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.googlecode.androidannotations.annotations.EBean;
import com.googlecode.androidannotations.annotations.RootContext;
import com.googlecode.androidannotations.api.Scope;

import java.util.UUID;

/**
 * The id of this install: made once, then kept in the preferences.
 */
@EBean(scope = Scope.Singleton)
public class UuidUtils {
    @RootContext
    Context context;

    public String getUuid() {
        SharedPreferences preferences = context.getSharedPreferences("OffersUuid", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is stored before it is returned; cleared app
            // data leads to a new one.
            preferences.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }
}
