package com.norlenia.ubackup.activity;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.util.List;

/**
 * Accessibility service that presses the package installer's install and done buttons, so the
 * restored apps install without a tap. The installer packages it listens to are listed in
 * res/xml/auto_install_service.xml.
 */
public class AutoInstallService extends AccessibilityService {
    private static final String[] BUTTON_TEXTS = {"安装", "完成", "Install", "Done"};

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        for (String text : BUTTON_TEXTS) {
            List<AccessibilityNodeInfo> nodes = root.findAccessibilityNodeInfosByText(text);
            for (AccessibilityNodeInfo node : nodes) {
                // findAccessibilityNodeInfosByText also matches longer texts such as "取消安装".
                if (node.isEnabled() && node.isClickable() && node.getText() != null
                        && text.equalsIgnoreCase(node.getText().toString())) {
                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }
}
