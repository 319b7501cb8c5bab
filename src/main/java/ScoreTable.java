/**
 * Keeps the ten best move candidates for a board in descending score order; resetEntries must fill
 * it with sentinel entries before insertScore updates it in place.
 */
final class ScoreTable
{
    MoveCandidate[] entries;
    private final GomokuBoard owner;
    
    public ScoreTable(final GomokuBoard owner) {
        this.owner = owner;
        this.entries = new MoveCandidate[10];
    }
    
    final void resetEntries() {
        for (int i = 0; i < this.entries.length; ++i) {
            this.entries[i] = new MoveCandidate(this.owner);
            // -2000000 marks an empty slot that any real move score above it replaces.
            this.entries[i].score = -2000000;
        }
    }
    
    final void insertScore(final MoveCandidate moveCandidate) {
        // The comparison is strict, so a score equal to the tenth entry is dropped.
        if (moveCandidate.score > this.entries[9].score) {
            final MoveCandidate moveCandidate2 = new MoveCandidate(this.owner);
            // Replace the lowest entry with the new move
            this.entries[9].copyFrom(moveCandidate);
            // Bubble the new move up while it outranks the entry above it
            for (int i = 8; i >= 0; --i) {
                // One pass from the bottom carries the new entry up to its place, because the
                // other nine are already sorted.
                if (this.entries[i].score < this.entries[i + 1].score) {
                    moveCandidate2.copyFrom(this.entries[i]);
                    this.entries[i].copyFrom(this.entries[i + 1]);
                    this.entries[i + 1].copyFrom(moveCandidate2);
                }
            }
        }
    }
}
