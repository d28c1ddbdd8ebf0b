package standin.backend;

/** Stand-in: placeholder until the backend is written. */
public final class BackendStandIn {
}
