/*
 * Tests BAMExtractor on an indexed BAM built from the SAMExtractorTest reads, reusing that class's
 * write and names helpers. Each test writes a BED file, extracts into out.bam, and checks which
 * reads come out and in what order.
 */
package brasalor.bioDoer.BioFileFormat.FileSubRegion;

import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import static brasalor.bioDoer.BioFileFormat.FileSubRegion.SAMExtractorTest.names;
import static brasalor.bioDoer.BioFileFormat.FileSubRegion.SAMExtractorTest.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BAMExtractorTest {

    @TempDir
    Path dir;

    /** Runs the extractor on an indexed BAM made from SAMExtractorTest's reads. */
    private File extract(String bed) throws IOException {
        File bam = dir.resolve("in.bam").toFile();
        // The input SAM is already in coordinate order, so the writer is marked presorted and can
        // build a .bai. Closing it at the end of the try block completes the BAM and its index
        // before the extractor reads them.
        try (SamReader reader = SamReaderFactory.makeDefault().open(write(dir, "in.sam", SAMExtractorTest.SAM));
             SAMFileWriter writer = new SAMFileWriterFactory().setCreateIndex(true)
                     .makeBAMWriter(reader.getFileHeader(), true, bam)) {
            reader.forEach(writer::addAlignment);
        }
        File out = dir.resolve("out.bam").toFile();
        new BAMExtractor(write(dir, "regions.bed", bed), bam, out).extractAndIndex();
        return out;
    }

    @Test
    void extractsSortsAndIndexes() throws IOException {
        File out = extract("chr1\t100\t200\nchr2\t40\t60\n");

        assertEquals(List.of("r2", "r3", "r6"), names(out));
        assertTrue(dir.resolve("out.bam.bai").toFile().exists());
        // No unsorted intermediate may be left beside the output.
        assertFalse(dir.resolve("out.bam.unsorted.bam").toFile().exists());
        try (SamReader reader = SamReaderFactory.makeDefault().open(out);
             SAMRecordIterator hits = reader.query("chr2", 41, 60, false)) {
            assertEquals("r6", hits.next().getReadName());
            assertFalse(hits.hasNext());
        }
    }

    @Test
    void bedOutOfOrderWritesReadOnceForEachLine() throws IOException {
        // r3 (195-204) overlaps both chr1 lines, so it appears twice. The output is still
        // coordinate sorted even though chr2 comes first here.
        File out = extract("chr2\t40\t60\nchr1\t200\t300\nchr1\t100\t200\n");

        assertEquals(List.of("r2", "r3", "r3", "r4", "r6"), names(out));
    }
}
