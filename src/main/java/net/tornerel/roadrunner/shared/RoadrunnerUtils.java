/*
 * UI helpers bound to one Context that resolve theme colour attributes, tint drawables with them,
 * recolour menu icons, and build and launch mailto intents. The tint helpers rely on
 * getThemeColor, and openEmailApp relies on mailToUri.
 */
package net.tornerel.roadrunner.shared;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Menu;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import net.tornerel.roadrunner.R;

public class RoadrunnerUtils {

    private final Context context;

    public RoadrunnerUtils(Context context) {
        this.context = context;
    }

    public int getThemeColor(int color)
    {
        // Passing resolveRefs as true follows attribute references, so data holds the final colour
        // value, for example an ARGB int for colorOnSecondary.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(color, typedValue, true);
        return typedValue.data;
    }

    public Drawable copyDrawableWithChangedTint(final Drawable drawable, int color)
    {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable newDrawable = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTintList(newDrawable, ColorStateList.valueOf(getThemeColor(color)));
        return newDrawable;
    }

    public Drawable copyDrawableWithChangedTint(final int drawableId, int color)
    {
        return copyDrawableWithChangedTint(context.getResources().getDrawable(drawableId), color);
    }

    public MaterialAlertDialogBuilder alertDialogBuilder() {
        return new MaterialAlertDialogBuilder(context);
    }

    /**
     * Tints each item's icon with colorOnSecondary; items without an icon are left unchanged.
     */
    public void fixMenuIcons(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                Drawable newIcon = copyDrawableWithChangedTint(icon, R.attr.colorOnSecondary);
                menu.getItem(i).setIcon(newIcon);
            }
        }
    }

    public Uri mailToUri(String email, String subject, String body) {
        // Joins "mailto:" plus the address with the query string from a builder that has no
        // scheme, "?subject=...&body=...", whose values the builder encodes.
        return Uri.parse(new Uri.Builder().scheme("mailto").opaquePart(email).toString() + (new Uri.Builder().appendQueryParameter("subject", subject).appendQueryParameter("body", body).toString()));

    }

    public void openEmailApp(String email, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, mailToUri(email, subject, body));
        // A chooser titled from a string resource lets the user pick which mail app handles
        // SENDTO.
        context.startActivity(Intent.createChooser(intent, context.getText(R.string.generic__open_in)));
    }
}
