/*
 * Callback told whether an undo button should be enabled or disabled.
 */
package com.peldalia.photomash.library.datastructures;

public interface UndoListener<T>
{
	void enableUndoButton(boolean toggle);
}
