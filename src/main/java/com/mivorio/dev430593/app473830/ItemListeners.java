package com.mivorio.dev430593.app473830;

import android.view.ContextMenu;

/**
 * What a playlist row reports to its screen: a tap, and the opening of its context menu.
 */
public class ItemListeners
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }
}
