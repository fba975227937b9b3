// Stand-in for the Flutter webview plugin's callback type o0.f (not served): it keeps what it is
// handed.
package o0;

import java.util.ArrayList;
import java.util.List;

public class f {
    public final List<Object> handed = new ArrayList<>();
}
