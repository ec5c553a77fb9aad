package network;

/**
 * Handed to each request by its sender; the requests keep nothing in it yet.
 */
public class DataStore {
}
