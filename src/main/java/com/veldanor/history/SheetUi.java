/*
 * Builds the pieces of a dialog-style sheet in code: a header row, vertical columns, styled text,
 * rounded backgrounds and small stroke icons. A caller fills a LinearLayout with header and its
 * other helpers, then passes it to open, which wraps it in a ScrollView inside a shown
 * AlertDialog. open then sizes the window and caps the scroll height. The helpers share no state,
 * so they can be called in any order on the UI thread.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

final class SheetUi {
    /**
     * The row holds an optional brand image, a title/subtitle column weighted 1 so it takes all
     * width the fixed 42 dp close circle leaves, then the close circle, whose click only runs
     * close.
     */
    static void header(final Activity a, LinearLayout parent, String title, String subtitle, final Runnable close) {
        LinearLayout head = new LinearLayout(a); head.setGravity(Gravity.CENTER_VERTICAL);
        // The test uses the untranslated title, so it matches whatever language LanguageUi.t later
        // renders.
        if (title.equals("More")) {
            ImageView brand = new ImageView(a);
            // The drawable is looked up by name at runtime; if getIdentifier finds nothing it
            // returns 0 and the view shows no image.
            brand.setImageResource(a.getResources().getIdentifier("itel_brand_original", "drawable", a.getPackageName()));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(dp(a, 48), dp(a, 54));
            bp.rightMargin = dp(a, 12); head.addView(brand, bp);
        }
        LinearLayout copy = column(a); copy.addView(text(a, LanguageUi.t(title), 26, 0xff061B39, true));
        copy.addView(text(a, LanguageUi.t(subtitle), 14, 0xff778096, false));
        head.addView(copy, new LinearLayout.LayoutParams(0, dp(a, 66), 1));
        TextView x = text(a, "×", 30, 0xff061B39, false); x.setGravity(Gravity.CENTER);
        x.setBackground(round(0xffEDF4FA, 100, 0)); head.addView(x, new LinearLayout.LayoutParams(dp(a, 42), dp(a, 42)));
        x.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close.run(); } });
        parent.addView(head);
    }

    static LinearLayout column(Activity a) { LinearLayout c = new LinearLayout(a); c.setOrientation(LinearLayout.VERTICAL); return c; }
    static int dp(Activity a, int v) { return ReferenceUi.dp(a, v); }
    static TextView text(Activity a, String s, int sp, int color, boolean bold) {
        TextView t = new TextView(a); t.setText(s); t.setTextSize(sp); t.setTextColor(color);
        if (bold) t.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        t.setGravity(Gravity.CENTER_VERTICAL); return t;
    }
    /**
     * stroke is a colour, not a width: 0 means no border, any other value draws a 1-pixel border
     * in that colour; radius is in raw pixels as passed.
     */
    static GradientDrawable round(int fill, int radius, int stroke) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(radius);
        if (stroke != 0) d.setStroke(1, stroke); return d;
    }
    /**
     * Takes ownership of view by adding it to a new ScrollView, so view must not already have a
     * parent.
     */
    static AlertDialog open(Activity a, LinearLayout view) {
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(false); scroll.addView(view);
        // show() runs before the window is adjusted, since a dialog's window attributes are
        // applied when it is shown and earlier layout changes can be overwritten.
        AlertDialog dialog = new AlertDialog.Builder(a).setView(scroll).create(); dialog.show();
        Window w = dialog.getWindow();
        // Width is the screen width less 32 dp, leaving a 16 dp gap on each side.
        if (w != null) { w.setBackgroundDrawable(round(0xffffffff, 20, 0)); w.setLayout(a.getResources().getDisplayMetrics().widthPixels - dp(a, 32), LinearLayout.LayoutParams.WRAP_CONTENT);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams lp = w.getAttributes(); lp.dimAmount = .45f; w.setAttributes(lp);
            // The scroll area is the smaller of 680 dp and the screen height less 110 dp, so tall
            // content scrolls inside a bounded sheet instead of filling short screens.
            scroll.getLayoutParams().height = Math.min(dp(a, 680), a.getResources().getDisplayMetrics().heightPixels - dp(a, 110)); scroll.requestLayout(); }
        return dialog;
    }
    /**
     * Draws one of several line icons chosen by kind, on a 48-by-48 design grid scaled to the
     * drawable's bounds; kinds other than 0, 1, 2, 3, 5 and 6 fall through to the last shape.
     */
    static final class Icon extends Drawable { final int k, c; final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Icon(int kind, int color){k=kind;c=color;p.setColor(c);}
        /**
         * Scaling by width/48 and height/48 lets all coordinates below stay in grid units, and the
         * save/restore pair keeps the transform off the caller's canvas.
         */
        @Override public void draw(Canvas cv){cv.save(); cv.translate(getBounds().left,getBounds().top); cv.scale(getBounds().width()/48f,getBounds().height()/48f); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.7f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
            // y takes 9, 21 and 33, so three stacked 9-unit rows are drawn, each with a small dot
            // and a line; in kind 1, x and y each take only 9 and 31, giving a 2-by-2 grid of
            // 11-unit squares.
            if(k==0){for(int y=9;y<=33;y+=12){cv.drawRoundRect(8,y,40,y+9,3,3,p);cv.drawCircle(14,y+4.5f,1,p);cv.drawLine(21,y+4.5f,34,y+4.5f,p);}}
            else if(k==1){for(int x=9;x<35;x+=22)for(int y=9;y<35;y+=22)cv.drawRoundRect(x,y,x+11,y+11,1,1,p);}
            else if(k==2){cv.drawArc(9,8,39,38,180,180,false,p);cv.drawRoundRect(8,23,14,35,3,3,p);cv.drawRoundRect(34,23,40,35,3,3,p);cv.drawLine(37,35,32,41,p);cv.drawLine(32,41,24,41,p);}
            else if(k==6){cv.drawRoundRect(7,8,41,34,3,3,p);cv.drawLine(24,34,24,41,p);cv.drawLine(16,41,32,41,p);cv.drawLine(14,25,24,15,p);cv.drawLine(24,15,34,25,p);cv.drawLine(24,15,24,29,p);}
            else if(k==5){cv.drawRoundRect(8,7,26,41,3,3,p);cv.drawLine(20,24,42,24,p);cv.drawLine(35,17,42,24,p);cv.drawLine(35,31,42,24,p);}
            else if(k==3){Path s=new Path();s.moveTo(7,25);s.lineTo(15,12);s.lineTo(24,16);s.lineTo(32,12);s.lineTo(42,26);s.lineTo(29,37);s.lineTo(14,30);s.close();cv.drawPath(s,p);cv.drawLine(17,23,25,17,p);cv.drawLine(25,17,34,25,p);cv.drawLine(19,28,29,35,p);}
            else{cv.drawArc(8,10,36,40,40,230,false,p);cv.drawLine(9,15,17,23,p);cv.drawLine(27,33,35,40,p);cv.drawRect(29,8,43,18,p);cv.drawLine(36,8,36,22,p);cv.drawRect(31,18,41,25,p);} cv.restore();}
        @Override public void setAlpha(int a){p.setAlpha(a);}@Override public void setColorFilter(ColorFilter f){}@Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
}
