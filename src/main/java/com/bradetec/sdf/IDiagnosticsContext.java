package com.bradetec.sdf;

import java.io.IOException;
import java.util.HashMap;

/**
 * The context in which a provider interacts with the outside world.
 */
public interface IDiagnosticsContext {
    ITracer getTracer() throws IOException;

    IStateWriter getStateWriter() throws IOException;

    IStateWriter getStateWriter(HashMap parameters) throws IOException;

    String generateFileNameBase(boolean unique);
}
