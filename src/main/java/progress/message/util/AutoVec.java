package progress.message.util;

import java.util.Vector;

/** A Vector that grows (with nulls) on setElementAt and gives null past its end. */
public class AutoVec extends Vector
{
    @Override
    public synchronized void setElementAt(Object o, int index)
    {
        if (index >= size()) { setSize(index + 1); }
        super.setElementAt(o, index);
    }

    @Override
    public synchronized Object elementAt(int index)
    {
        return index < size() ? super.elementAt(index) : null;
    }
}
