/*
 * Tests SAMExtractor on a small coordinate-sorted SAM and holds the fixture and helpers that
 * BAMExtractorTest also uses. The tests check which reads fall inside BED regions, that each read
 * is written once, that the output header says coordinate order, and which exceptions bad BED
 * lines raise.
 */
package brasalor.bioDoer.BioFileFormat.FileSubRegion;

import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SAMExtractorTest {

    // Reads of 10 bases. With BED chr1 100 200 (bases 101-200) and chr1 200 300 (bases 201-300):
    // r1 ends just before the first region, r2 starts inside it, r3 overlaps both regions, r4
    // starts on the last base of the second, r5 just after it. chr2 40 60 holds r6, not r7.
    static final String SAM = "@HD\tVN:1.6\tSO:coordinate\n"
            + "@SQ\tSN:chr1\tLN:1000\n"
            + "@SQ\tSN:chr2\tLN:1000\n"
            + read("r1", "chr1", 91) + read("r2", "chr1", 92) + read("r3", "chr1", 195)
            + read("r4", "chr1", 300) + read("r5", "chr1", 301)
            + read("r6", "chr2", 55) + read("r7", "chr2", 61);

    @TempDir
    Path dir;

    /**
     * Builds one unpaired, forward-strand SAM line of 10 matched bases at the given 1-based start,
     * with no mate and no base qualities, so the read covers start to start+9.
     */
    private static String read(String name, String contig, int start) {
        return name + "\t0\t" + contig + "\t" + start + "\t60\t10M\t*\t0\t0\tACGTACGTAC\t*\n";
    }

    static File write(Path dir, String name, String text) throws IOException {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    /**
     * Names come back in file order, so assertions on this list also check the output order.
     */
    static List<String> names(File file) throws IOException {
        List<String> names = new ArrayList<>();
        try (SamReader reader = SamReaderFactory.makeDefault().open(file)) {
            for (SAMRecord record : reader) {
                names.add(record.getReadName());
            }
        }
        return names;
    }

    @Test
    void extractsOverlappingReadsOnceInCoordinateOrder() throws IOException {
        File out = dir.resolve("out.sam").toFile();
        // r3 overlaps both chr1 regions but must be written only once. r4 at 300 is kept because
        // base 300 is the last base of chr1 200 300.
        new SAMExtractor(write(dir, "regions.bed", "chr1\t100\t200\nchr1\t200\t300\nchr2\t40\t60\n"),
                write(dir, "in.sam", SAM), out).extractAndIndex();

        assertEquals(List.of("r2", "r3", "r4", "r6"), names(out));
        try (SamReader reader = SamReaderFactory.makeDefault().open(out)) {
            assertEquals(SAMFileHeader.SortOrder.coordinate, reader.getFileHeader().getSortOrder());
        }
    }

    @Test
    void badBedLinesThrow() throws IOException {
        File sam = write(dir, "in.sam", SAM);
        File out = dir.resolve("out.sam").toFile();
        // chr3 has no @SQ line in the header, so the extractor must reject it with
        // IllegalArgumentException.
        File unknownContig = write(dir, "unknown.bed", "chr3\t0\t100\n");
        File twoFields = write(dir, "short.bed", "chr1\t100\n");

        assertThrows(IllegalArgumentException.class, () -> new SAMExtractor(unknownContig, sam, out).extractAndIndex());
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> new SAMExtractor(twoFields, sam, out).extractAndIndex());
    }
}
