package com.norterel.android.iab;

public final class R
{
}
