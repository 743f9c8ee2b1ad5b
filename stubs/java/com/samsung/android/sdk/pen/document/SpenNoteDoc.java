// Stand-in for the Samsung Pen SDK's note document: a list of pages.
package com.samsung.android.sdk.pen.document;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SpenNoteDoc {
    private final List<SpenPageDoc> pages = new ArrayList<SpenPageDoc>();

    public SpenNoteDoc(Context context, int width, int height) throws IOException {
    }

    public SpenPageDoc appendPage() {
        SpenPageDoc page = new SpenPageDoc();
        pages.add(page);
        return page;
    }

    public void close() throws IOException {
        pages.clear();
    }
}
