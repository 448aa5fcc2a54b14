package com.cmcm.multiaccount.ui.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.cmcm.multiaccount.R;
import com.cmcm.multiaccount.application.CMApplication;

import java.util.List;

public class PopupMenuHelper {
    /**
     * Pixels per dp from the application's display metrics, computed once when the class loads;
     * every dp size below is multiplied by it, e.g. at density 2 the 48 dp row becomes 96 px.
     */
    private static float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, CMApplication.getAppContext().getResources().getDisplayMetrics());
    private static PopupWindow popupWindow;

    public static void show(View basedView, List<MenuItem> menuItems) {
        View menuView = createMenuView(basedView.getContext(), menuItems);
        popupWindow = new PopupWindow(menuView, (int) (205 * density), WindowManager.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // Combined with the focusable flag, a tap outside the menu closes it.
        popupWindow.setOutsideTouchable(true);
        // The popup's left edge sits 170 dp left of the anchor's left edge; with the 205 dp width
        // the menu therefore ends 35 dp right of that edge.
        popupWindow.showAsDropDown(basedView, -(int) (170 * density), 0);
    }

    /**
     * Closes only the most recently shown popup.
     */
    public static void dismiss() {
        popupWindow.dismiss();
    }

    private static View createMenuView(Context context, List<MenuItem> menuItems) {
        // The cast requires the root of this layout to be a ViewGroup.
        ViewGroup menuView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.menu_item, null);
        // Rows are added in list order.
        for (int i = 0; i < menuItems.size(); i++) {
            TextView textView = createItemView(context, menuItems.get(i));
            menuView.addView(textView);
        }
        return menuView;
    }

    private static TextView createItemView(Context context, MenuItem menuItem) {
        TextView itemTextView = new TextView(context);
        itemTextView.setLayoutParams(new ViewGroup.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, (int) (48 * density)));
        // The item id becomes the view id, so one shared listener can tell rows apart by the
        // clicked view's id.
        itemTextView.setId(menuItem.itemId);
        itemTextView.setGravity(Gravity.CENTER_VERTICAL);
        itemTextView.setPadding((int) (16 * density), 0, 0, 0);
        itemTextView.setTextColor(context.getResources().getColor(R.color.colorGrey));
        // The plain setTextSize overload takes scaled pixels, so this is 16 sp.
        itemTextView.setTextSize(16);
        itemTextView.setSingleLine(true);
        itemTextView.setText(menuItem.text);
        // A row click does not close the menu by itself; a listener that wants that must call
        // dismiss.
        itemTextView.setOnClickListener(menuItem.listener);
        return itemTextView;
    }

    public static class MenuItem {
        private int itemId;
        private String text;
        private View.OnClickListener listener;

        public MenuItem(int itemId, String text, View.OnClickListener listener) {
            this.itemId = itemId;
            this.text = text;
            this.listener = listener;
        }
    }
}
