/* The module app's settings model: a select's value. */

public abstract class uv0 {
}
