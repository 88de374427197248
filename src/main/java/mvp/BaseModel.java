package mvp;

/**
 * A model: the part of a screen that talks to the server.
 */
public interface BaseModel {
}
