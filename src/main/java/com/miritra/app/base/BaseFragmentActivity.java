package com.miritra.app.base;

/**
 * The base of the screens that hold fragments; BaseActivity already is a FragmentActivity.
 */
public abstract class BaseFragmentActivity extends BaseActivity {
}
