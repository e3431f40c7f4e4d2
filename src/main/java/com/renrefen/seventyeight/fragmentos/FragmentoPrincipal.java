package com.renrefen.seventyeight.fragmentos;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrefen.seventyeight.R;

/**
 * Home screen shown by MainActivity at start: a welcome text only.
 */
public class FragmentoPrincipal extends Fragment
{
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.layout_fragmento_principal, container, false);
    }
}
