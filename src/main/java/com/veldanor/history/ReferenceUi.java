/*
 * Restyles a main screen activity each time tick runs, working on views found by resource name
 * through get, which resolves names with SyncButtonUi.id. It calls MainMenuUi.hideOld, replaces
 * keypad images with drawn round keys, paints the balance card, and sets the online and ready
 * labels from SyncButtonUi.callReady. It also adds a row of round call and message buttons and its
 * own bottom bar. Added views carry tags and drawables are type-checked before replacement, so
 * later ticks reuse what earlier ticks built. Message and call actions split into SIM and private
 * paths, and the private ones reach the activity's own methods by reflection.
 */
package com.veldanor.history;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

final class ReferenceUi {
  /**
   * Calls setText only when the content differs, so repeated ticks do not reset identical text;
   * text must not be null because contentEquals is called on it.
   */
  static void setLabel(TextView view, String text) {
    if (!text.contentEquals(view.getText())) view.setText(text);
  }
  /**
   * Returns at once unless the activity's class name ends with "MainActivity", so the other steps
   * run only for that screen.
   */
  static void tick(final Activity a) {
    if (!a.getClass().getName().endsWith("MainActivity")) return;
    MainMenuUi.hideOld(a);
    View header = get(a, "itel_brand_header");
    // Long-pressing the header's first child opens HistoryActivity, and returning true consumes
    // the long click.
    if (header instanceof ViewGroup && ((ViewGroup) header).getChildCount() > 0) {
      View logo = ((ViewGroup) header).getChildAt(0);
      logo.setLongClickable(true);
      logo.setContentDescription("iTel");
      logo.setOnLongClickListener(v -> { HistoryActivity.open(a); return true; });
    }
    DialInputUi.attach(a);
    PagesUi.tick(a);
    fixDialer(a);
    // The action bar is reached by reflection so activities without getSupportActionBar are
    // tolerated, and any failure is ignored.
    try { Object ab = a.getClass().getMethod("getSupportActionBar").invoke(a); if (ab != null) ab.getClass().getMethod("hide").invoke(ab); } catch (Exception ignored) {}
    // One try covers all the label updates, so a failed cast or other exception skips the rest of
    // this block without stopping the keypad and layout steps below.
    try {
      View card = get(a, "itel_balance_card");
      // The instanceof check stops a new Balance from being allocated on every tick.
      if (card != null && !(card.getBackground() instanceof Balance)) card.setBackground(new Balance());
      TextView caption = (TextView) get(a, "itel_balance_caption");
      if (caption != null) setLabel(caption, LanguageUi.t("Available balance"));
      TextView online = (TextView) get(a, "itel_online");
      boolean ready = SyncButtonUi.callReady();
      if (online != null) { setLabel(online, ready ? "\u25cf  Online" : "\u25cf  Offline"); online.setTextColor(ready ? 0xff149b40 : 0xff89919c); }
      TextView readyText = (TextView) get(a, "itel_ready");
      if (readyText != null) setLabel(readyText, LanguageUi.t(ready ? "Ready to call" : "Connecting"));
      BalanceUi.update(a);
    } catch (Exception ignored) {}
    View menu = get(a, "itel_menu"); if (menu != null) menu.setOnClickListener(v -> drawer(a));
    View topUp = get(a, "itel_topup"); if (topUp != null) topUp.setOnClickListener(v -> drawer(a));
    // These names are the suffixes of the keypad button ids, and "star" and "pound" stand for *
    // and #.
    String[] nums = {"1","2","3","4","5","6","7","8","9","star","0","pound"};
    for (String n : nums) {
      View b = get(a, "imagebutton" + n);
      // A button is skipped once its drawable is already a Key, and the tint is cleared so it
      // cannot recolor the drawn key.
      if (b instanceof ImageButton && !(((ImageButton) b).getDrawable() instanceof Key)) {
        ImageButton ib = (ImageButton) b; ib.setImageTintList(null); ib.setImageDrawable(new Key(n)); ib.setScaleType(ImageView.ScaleType.FIT_XY); ib.setContentDescription(n.equals("star") ? "*" : n.equals("pound") ? "#" : n);
      }
    }
    View fab = get(a, "fab_start_call");
    if (fab != null && fab.getParent() instanceof RelativeLayout) {
      RelativeLayout parent = (RelativeLayout) fab.getParent();
      // Looking the row up by tag keeps a single action row no matter how often tick runs.
      LinearLayout actions = parent.findViewWithTag("reference-actions");
      if (actions == null) {
        // The call button is a 64dp square with a 100dp corner radius, which renders as a circle,
        // and its icon is loaded by resource name and tinted white on a mutated copy so the shared
        // drawable is left as it was.
        actions = new LinearLayout(a); actions.setTag("reference-actions"); actions.setOrientation(LinearLayout.HORIZONTAL); actions.setGravity(Gravity.CENTER); actions.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR); int iconId = a.getResources().getIdentifier("ic_call_white_48dp", "drawable", a.getPackageName()); ImageButton call = new ImageButton(a); call.setTag("reference-call"); call.setContentDescription(LanguageUi.t("Call")); Drawable icon = a.getResources().getDrawable(iconId, a.getTheme()).mutate(); icon.setTint(0xffffffff); call.setImageDrawable(icon); call.setScaleType(ImageView.ScaleType.CENTER_INSIDE); call.setPadding(dp(a,18),dp(a,18),dp(a,18),dp(a,18)); call.setBackground(round(0xff17ad4b,dp(a,100))); actions.addView(call,new LinearLayout.LayoutParams(dp(a,64),dp(a,64))); call.setOnClickListener(v -> placeCall(a,v));
        // The message button sits 24dp to the right of the call button, and the row is pinned to
        // the parent's bottom with 16dp side margins and a 12dp bottom margin.
        ImageButton message = new ImageButton(a); message.setTag("reference-message"); message.setContentDescription(LanguageUi.t("Messages")); message.setImageDrawable(new Icon(2,0xffffffff)); message.setScaleType(ImageView.ScaleType.CENTER_INSIDE); message.setPadding(dp(a,18),dp(a,18),dp(a,18),dp(a,18)); message.setBackground(round(0xff087cf0,dp(a,100))); LinearLayout.LayoutParams mp=new LinearLayout.LayoutParams(dp(a,64),dp(a,64)); mp.leftMargin=dp(a,24); actions.addView(message,mp); message.setOnClickListener(v -> composeMessage(a,v)); RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(a,64)); lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); lp.setMargins(dp(a,16),0,dp(a,16),dp(a,12)); parent.addView(actions,lp); }
      ContactsPickerActivity.attach(a, actions);
      View input = parent.findViewById(SyncButtonUi.id(a, "container_number_input_line"));
      // free is the height left below the number input line minus 24dp; it is 0 when the input
      // line is missing, which skips the resizing below.
      int free = input == null ? 0 : parent.getHeight() - input.getBottom() - dp(a, 24);
      if (free > 0) {
        // Buttons take the smaller of a third of the width less 50dp and a fifth of free less
        // 30dp, never under 40dp; if dp returned its argument, a width of 1080 and free of 600
        // give min(343, 114) = 114.
        int size = Math.max(dp(a, 40), Math.min((parent.getWidth() - dp(a, 50)) / 3, (free - dp(a, 30)) / 5));
        ViewGroup.LayoutParams params = fab.getLayoutParams();
        // Sizes are compared before they are set, so a tick that changes nothing requests no new
        // layout.
        if (params.height != size) { params.height = size; fab.setLayoutParams(params); }
        ViewGroup.LayoutParams row = actions.getLayoutParams();
        if (row.height != size) { row.height = size; actions.setLayoutParams(row); }
        // Every child of the row is made square at size, including any child that
        // ContactsPickerActivity.attach adds.
        for (int i = 0; i < actions.getChildCount(); i++) { View child = actions.getChildAt(i); LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) child.getLayoutParams(); if (lp.width != size || lp.height != size) { lp.width = size; lp.height = size; child.setLayoutParams(lp); } }
      }
      // The old controls are hidden with INVISIBLE rather than GONE, so they still take up layout
      // space in the RelativeLayout.
      hideLegacyCallControl(fab);
      hideLegacyCallControl(get(a, "fab_close_dialpad"));
      hideLegacyCallControl(get(a, "fab_select_call_type"));
      // The row's elevation is at least 12dp and always above the old button's, so the row draws
      // on top of it.
      actions.setElevation(Math.max(dp(a, 12), fab.getElevation() + dp(a, 1)));
    }
    View nav = get(a, "bottom_navigation");
    if (nav != null && nav.getParent() instanceof RelativeLayout) {
      // Returning here ends tick once the bar exists, because the bar is the last step.
      RelativeLayout p = (RelativeLayout) nav.getParent(); if (p.findViewWithTag("reference-nav") != null) return;
      LinearLayout bar = new LinearLayout(a); bar.setTag("reference-nav"); bar.setBackgroundColor(0xffffffff); String[] labels={"Keypad","Calls","Messages","More"}; String[] glyph={"\u283f","\u25f7","\u25a4","\u2022\u2022\u2022"};
      // Tab 0 starts highlighted. Tab 0 switches to the dialer only when the dialer is missing or
      // hidden or the messages fragment is showing, tab 2 calls openMessages, tab 3 opens the
      // drawer, and only tab 1 reaches the reflective selection of nav_history on the original
      // navigation.
      for (int i=0;i<4;i++){TextView item=new TextView(a); item.setText(LanguageUi.t(labels[i])); Icon icon=new Icon(i,i==0?0xff075db4:0xff0b2141); icon.setBounds(0,0,dp(a,26),dp(a,26)); item.setCompoundDrawables(null,icon,null,null); item.setCompoundDrawablePadding(dp(a,4)); item.setTextSize(14); item.setGravity(Gravity.CENTER); item.setTextColor(i==0?0xff075db4:0xff0b2141); bar.addView(item,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1)); final int t=i; item.setOnClickListener(v->{ if(t==0){ View dial=get(a,"fragment_dialer"); if(dial==null||!dial.isShown()||get(a,"fragment_messages").isShown()) MainMenuUi.screen(a,"dialer.DialerFragment"); } else if(t==3) drawer(a); else if(t==2) openMessages(a); else try{View rnav=get(a,"bottom_navigation"); rnav.getClass().getMethod("setSelectedItemId",int.class).invoke(rnav,SyncButtonUi.id(a,t==1?"nav_history":"nav_messages"));}catch(Exception ignored){} });}
      // The 72dp bar is added to the same parent as the original navigation and anchored to the
      // bottom, and being added later it is drawn over it.
      RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(a,72)); lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); p.addView(bar,lp);
    }
  }
  /**
   * Selects the messages tab on the original navigation by reflection, then makes the view tagged
   * "sms-inbox" visible; any failure, including a missing navigation view, is swallowed.
   */
  static void openMessages(Activity a) {
    try {
      View nav = get(a, "bottom_navigation");
      nav.getClass().getMethod("setSelectedItemId", int.class).invoke(nav, SyncButtonUi.id(a, "nav_messages"));
      View fragment = get(a, "fragment_messages");
      if (fragment instanceof ViewGroup) {
        View list = ((ViewGroup) fragment).findViewWithTag("sms-inbox");
        if (list != null) list.setVisibility(View.VISIBLE);
      }
    } catch (Exception ignored) {}
  }
  static void composeMessage(Activity a, View anchor) {
    // Item 0 opens SIM SMS and item 1 opens a private message.
    new AlertDialog.Builder(a).setTitle("Message using").setItems(new String[]{"SIM SMS", "Private message"}, (d, w) -> {
      if (w == 1) composePrivateMessage(a, anchor);
      else {
        // The dialpad text is used as the recipient, or an empty string when the field is not an
        // EditText.
        View input = get(a, "dialpad_edittext"); String number = input instanceof EditText ? ((EditText) input).getText().toString() : ""; a.startActivity(new Intent(a, SimSmsActivity.class).setData(Uri.fromParts("smsto", number, null)));
      }
    }).show();
  }
  static void composePrivateMessage(Activity a, View anchor) {
    // Walks up the parents of the tapped view until one has the fragment_dialer id, so the number
    // comes from the dialer that holds the button; a parent that is not a View ends the walk with
    // null.
    View dialer = anchor; while (dialer != null && dialer.getId() != SyncButtonUi.id(a, "fragment_dialer")) { Object p = dialer.getParent(); dialer = p instanceof View ? (View) p : null; }
    if (dialer == null) return; View field = dialer.findViewById(SyncButtonUi.id(a, "dialpad_edittext")); if (!(field instanceof EditText)) return;
    // The number is trimmed, and an empty one shows an error on the field instead of sending.
    EditText input = (EditText) field; String number = input.getText().toString().trim(); if (number.isEmpty()) { input.setError(LanguageUi.t("Enter number")); input.requestFocus(); return; }
    // CLEAR_TOP together with SINGLE_TOP aims the SENDTO intent at the current activity class, so
    // an instance already on top receives it through onNewIntent rather than a new instance being
    // created.
    Intent message = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)).setClass(a, a.getClass()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP); a.startActivity(message);
  }
  /**
   * Makes the view transparent, invisible, unclickable and unfocusable, and hides it and its
   * descendants from accessibility.
   */
  static void hideLegacyCallControl(View view) { if (view == null) return; view.setAlpha(0f); view.setVisibility(View.INVISIBLE); view.setClickable(false); view.setFocusable(false); view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); }
  /**
   * Shows a toast and stops when the account is not ready. Otherwise it copies the number into the
   * native dialer, normalizes it with DialerFragment's static normalizeNumber, and calls the
   * activity's startCall with the fab_voip_type id; any reflection failure shows an error toast.
   */
  static void placePrivateCall(Activity a, String number) {
    if (!SyncButtonUi.callReady()) { Toast.makeText(a, LanguageUi.t("Connect your account before calling"), Toast.LENGTH_LONG).show(); return; }
    try { View dial = get(a, "fragment_dialer"); if (dial != null) DialInputUi.copyToNative(dial, number); String normalized = (String) Class.forName("dialer.DialerFragment").getMethod("normalizeNumber", String.class).invoke(null, number); a.getClass().getMethod("startCall", int.class, String.class, String.class).invoke(a, SyncButtonUi.id(a, "fab_voip_type"), normalized, null); }
    catch (Exception ignored) { Toast.makeText(a, LanguageUi.t("Unable to start private call"), Toast.LENGTH_LONG).show(); }
  }
  static void fixDialer(Activity a) {
    View dialer = get(a, "fragment_dialer");
    // Runs only while the dialer is on screen, then hides the predictive contact views.
    if (dialer == null || !dialer.isShown()) return;
    for (String id : new String[]{"predictive_contacts", "predictive_contacts_line"}) { View view = get(a, id); if (view != null && view.getVisibility() != View.GONE) view.setVisibility(View.GONE); }
    View pad = get(a, "dialpad"); if (pad == null || !(pad.getLayoutParams() instanceof RelativeLayout.LayoutParams)) return;
    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pad.getLayoutParams();
    int input = SyncButtonUi.id(a, "container_number_input_line"), call = SyncButtonUi.id(a, "fab_start_call");
    // Treats the layout as already fixed when the pad matches the parent's height and sits below
    // the input line, and returns without touching it.
    if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT && lp.getRules()[RelativeLayout.BELOW] == input) return;
    // The centering rules are removed so the BELOW and ABOVE rules alone place the pad between the
    // input line and the call button.
    lp.height = ViewGroup.LayoutParams.MATCH_PARENT; lp.addRule(RelativeLayout.BELOW, input); lp.addRule(RelativeLayout.ABOVE, call); lp.removeRule(RelativeLayout.CENTER_IN_PARENT); lp.removeRule(RelativeLayout.CENTER_VERTICAL); pad.setLayoutParams(lp);
  }
  static void drawer(Activity a) { MainMenuUi.show(a); }
  /**
   * Returns null when the name matches no view in the current layout.
   */
  static View get(Activity a, String n) { return a.findViewById(SyncButtonUi.id(a, n)); }
  static int dp(Activity a, int v) { return SyncButtonUi.dp(a, v); }
  /**
   * The color is ARGB and the corner radius is in pixels.
   */
  static GradientDrawable round(int c,int r){GradientDrawable g=new GradientDrawable();g.setColor(c);g.setCornerRadius(r);return g;}
  static void placeCall(Activity a, View v) { SimDialActivity.route(a, v); }
  /**
   * Clips to a rectangle with 18px rounded corners and fills it with a diagonal gradient. It then
   * draws a curved band from the bottom edge, between 56% and 64% of the width, up to the
   * top-right corner; alpha and color filters are ignored.
   */
  static final class Balance extends Drawable { Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); public void draw(Canvas c){RectF r=new RectF(getBounds());Path cl=new Path();cl.addRoundRect(r,18,18,Path.Direction.CW);c.save();c.clipPath(cl);p.setShader(new LinearGradient(0,0,r.width(),r.height(),0xff0b2448,0xff124c7a,Shader.TileMode.CLAMP));c.drawRect(r,p);p.setShader(null);p.setColor(0xff12669a);Path q=new Path();q.moveTo(r.width()*.56f,r.bottom);q.cubicTo(r.width()*.7f,r.height()*.2f,r.width()*.85f,0,r.width(),0);q.lineTo(r.width(),r.height()*.15f);q.cubicTo(r.width()*.8f,r.height()*.25f,r.width()*.7f,r.height()*.62f,r.width()*.64f,r.bottom);q.close();c.drawPath(q,p);c.restore();} public void setAlpha(int a){} public void setColorFilter(ColorFilter f){} public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
  /**
   * Maps star and pound to * and #, and takes the letters from the table by digit, so 0 gets "+"
   * and 1 gets none; the multi-character names get no letters.
   */
  static final class Key extends Drawable { final String number, letters; Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Key(String n){number=n.equals("star")?"*":n.equals("pound")?"#":n;String[] l={"+","","ABC","DEF","GHI","JKL","MNO","PQRS","TUV","WXYZ"};letters=n.length()==1?l[Integer.parseInt(n)]:"";}
    /**
     * The circle's radius is 48% of the smaller side and the digit is 0.72r tall. Without letters
     * the digit moves down 0.25r so it looks centered; with letters they are drawn 0.27r tall at
     * 0.4r below the center.
     */
    public void draw(Canvas c){Rect b=getBounds();float x=b.exactCenterX(),y=b.exactCenterY(),r=Math.min(b.width(),b.height())*.48f;p.setColor(0xfff0f2f6);c.drawCircle(x,y,r,p);p.setColor(0xff0b2141);p.setTextAlign(Paint.Align.CENTER);p.setTypeface(Typeface.create("sans-serif",Typeface.BOLD));p.setTextSize(r*.72f);c.drawText(number,x,y+(letters.isEmpty()?r*.25f:0),p);if(!letters.isEmpty()){p.setTypeface(Typeface.DEFAULT);p.setTextSize(r*.27f);c.drawText(letters,x,y+r*.4f,p);}}
    public void setAlpha(int a){} public void setColorFilter(ColorFilter f){} public int getOpacity(){return PixelFormat.TRANSLUCENT;} }
  /**
   * Draws in a 28-unit box scaled to its bounds: kind 0 is a three-by-three grid of dots, kind 3 a
   * row of three dots, kind 1 a stroked circle with two hands, and any other kind a stroked box
   * with a tail and two lines.
   */
  static final class Icon extends Drawable { final int kind,color; Paint p=new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG); Icon(int k,int c){kind=k;color=c;}
    public void draw(Canvas c){c.save();c.translate(getBounds().left,getBounds().top);c.scale(getBounds().width()/28f,getBounds().height()/28f);p.setColor(color);p.setStrokeWidth(2);p.setStrokeCap(Paint.Cap.ROUND);p.setStyle(Paint.Style.FILL); if(kind==0){for(int x=0;x<3;x++)for(int y=0;y<3;y++)c.drawCircle(6+x*8,6+y*8,2.2f,p);} else if(kind==3){for(int x=0;x<3;x++)c.drawCircle(6+x*8,14,2.2f,p);} else {p.setStyle(Paint.Style.STROKE);if(kind==1){c.drawCircle(14,14,11,p);c.drawLine(14,7,14,14,p);c.drawLine(14,14,20,17,p);}else{c.drawRoundRect(3,4,25,22,3,3,p);c.drawLine(7,22,7,26,p);c.drawLine(7,26,12,22,p);c.drawLine(8,10,20,10,p);c.drawLine(8,15,17,15,p);}} c.restore();}
    public void setAlpha(int a){} public void setColorFilter(ColorFilter f){} public int getOpacity(){return PixelFormat.TRANSLUCENT;} }
}
