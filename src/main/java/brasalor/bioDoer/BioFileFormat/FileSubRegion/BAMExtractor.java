package brasalor.bioDoer.BioFileFormat.FileSubRegion;

import htsjdk.samtools.BAMIndexer;
import htsjdk.samtools.SAMFileHeader;
import htsjdk.samtools.SAMFileWriter;
import htsjdk.samtools.SAMFileWriterFactory;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMRecordCoordinateComparator;
import htsjdk.samtools.SAMRecordIterator;
import htsjdk.samtools.SamReader;
import htsjdk.samtools.SamReaderFactory;
import htsjdk.samtools.util.Interval;
import htsjdk.samtools.util.IntervalList;
import htsjdk.variant.utils.SAMSequenceDictionaryExtractor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class BAMExtractor {

    private final File bedFile;
    private final File bamFile;
    private final File outputBamFile;
    private final File tempBamFile;

    public BAMExtractor(File bedFile, File bamFile, File outputBamFile) {
        this.bedFile = bedFile;
        this.bamFile = bamFile;
        this.outputBamFile = outputBamFile;
        // Temp file sits beside the output and is named after it, e.g. out.bam becomes
        // out.bam.unsorted.bam.
        this.tempBamFile = new File(outputBamFile.getAbsolutePath() + ".unsorted.bam");
    }

    /**
     * Order matters: the index is built only on the coordinate-sorted output. The temp file is
     * deleted only if every step before it returns normally.
     */
    public void extractAndIndex() throws IOException {
        IntervalList intervals = readBedFile();
        extractIntervals(intervals);
        sortBamFile(tempBamFile, outputBamFile);
        indexBamFile(outputBamFile);
        Files.deleteIfExists(tempBamFile.toPath());
    }

    private IntervalList readBedFile() throws IOException {
        IntervalList intervals = new IntervalList(SAMSequenceDictionaryExtractor.extractDictionary(bamFile));
        // Each line not skipped below needs at least three tab-separated fields (contig, start,
        // end). Fewer fields, or a non-numeric start or end, throws.
        try (BufferedReader br = new BufferedReader(new FileReader(bedFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#") || line.startsWith("track") || line.startsWith("browser")) {
                    continue; // Skip blank, comment, track and browser lines
                }
                String[] fields = line.split("\t");
                String sequence = fields[0];
                // BED starts are 0-based, intervals are 1-based
                int start = Integer.parseInt(fields[1]) + 1;
                // End is kept as is, so BED chr1 0 100 becomes interval chr1:1-100, the same 100
                // bases.
                int end = Integer.parseInt(fields[2]);
                intervals.add(new Interval(sequence, start, end));
            }
        }
        return intervals;
    }

    private void extractIntervals(IntervalList intervals) throws IOException {
        try (SamReader reader = SamReaderFactory.makeDefault().open(bamFile);
             SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(reader.getFileHeader(), false, tempBamFile)) {
            for (Interval interval : intervals) {
                // Query needs an index for the input BAM. Passing false returns reads that overlap
                // the interval, not only those contained in it. A read overlapping several
                // intervals is written once for each.
                SAMRecordIterator iterator = reader.query(interval.getContig(), interval.getStart(), interval.getEnd(), false);
                while (iterator.hasNext()) {
                    writer.addAlignment(iterator.next());
                }
                // The reader allows only one open iterator, so it must be closed before the next
                // query.
                iterator.close();
            }
        }
    }

    /**
     * Every record is held in memory while sorting. Output goes to a .temp file and is moved into
     * place only after the writer closes.
     */
    private void sortBamFile(File inputBamFile, File sortedBamFile) throws IOException {
        SAMFileHeader header;
        try (SamReader reader = SamReaderFactory.makeDefault().open(inputBamFile)) {
            
            header= reader.getFileHeader();
        }
        // The header must say coordinate order for the index step to accept the file.
        header.setSortOrder(SAMFileHeader.SortOrder.coordinate);
        File tempSortedBamFile = new File(sortedBamFile.getAbsolutePath() + ".temp");
        try (SamReader reader = SamReaderFactory.makeDefault().open(inputBamFile);
             SAMFileWriter writer = new SAMFileWriterFactory().makeBAMWriter(header, true, tempSortedBamFile)) {

            SAMRecordIterator iterator = reader.iterator();
            List<SAMRecord> records = new ArrayList<>();
            while (iterator.hasNext()) {
                records.add(iterator.next());
            }

            records.sort(new SAMRecordCoordinateComparator());

            for (SAMRecord record : records) {
                writer.addAlignment(record);
            }
        }
        Files.move(tempSortedBamFile.toPath(), sortedBamFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private void indexBamFile(File bamFile) {
    	try (SamReader reader = SamReaderFactory.makeDefault().enable(SamReaderFactory.Option.INCLUDE_SOURCE_IN_RECORDS).open(bamFile)) {
            // Index path is the BAM name plus .bai, e.g. out.bam.bai. A failure is only printed,
            // so the caller continues.
            BAMIndexer.createIndex(reader, bamFile.toPath().resolveSibling(bamFile.getName() + ".bai"));
        } catch (IOException e) {
			e.printStackTrace();
		}
    }

    public static void main(String[] args) {
        if (args.length != 3) {
            System.out.println("Usage: java BAMExtractor <bedFile> <inputBamFile> <outputBamFile>");
            System.exit(1);
        }

        File bedFile = new File(args[0]);
        File inputBamFile = new File(args[1]);
        File outputBamFile = new File(args[2]);

        BAMExtractor extractor = new BAMExtractor(bedFile, inputBamFile, outputBamFile);
        try {
            extractor.extractAndIndex();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
