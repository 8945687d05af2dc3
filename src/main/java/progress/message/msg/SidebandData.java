/*
 * Wraps a property table that can be replaced whole; the getter returns the stored table itself,
 * so changes made through it are seen by every holder.
 */
package progress.message.msg;

import java.util.Hashtable;

/** Sideband properties: String keys and values. */
public final class SidebandData
{
    private Hashtable m_properties;

    SidebandData(Hashtable properties)
    {
        m_properties = properties;
    }

    public Hashtable getProperties() { return m_properties; }

    public void setProperties(Hashtable t) { m_properties = t; }
}
