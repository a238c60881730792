/*
 * Renders an HTML string into a TextView as styled text through Android's Html.fromHtml.
 */
package com.elteren.common;

import android.text.Html;
import android.widget.TextView;

public class CommonUtils
{

    @SuppressWarnings("deprecation")
    public static void fromHtml(TextView tvDocument, String html)
    {
        tvDocument.setText(Html.fromHtml(html));
    }
}
