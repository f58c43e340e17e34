package com.rennora.rennora.fragments;

/**
 * Creates an empty fragment that can be used when backed with a PagerAdapter
 */
public class DummyFragment extends BaseFragment {
}
