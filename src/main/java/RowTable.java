/**
 * The fields of an interface are implicitly public, static and final.
 */
interface RowTable {
    /** Row kind index of each of the 30 grid rows' cells, read through Input.getRowOf. */
    int[] cellRows = { 0, 1, 2, 3, 4, 5 };
}
