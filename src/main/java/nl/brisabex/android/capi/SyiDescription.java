/*
 * Public fields holding a list of SyiProperties and a list of arc strings.
 */
package nl.brisabex.android.capi;

import java.util.List;

public class SyiDescription {
    public List<SyiProperties> properties;
    public List<String> arc;
}
