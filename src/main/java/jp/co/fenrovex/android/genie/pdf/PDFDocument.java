/*
 * Reads a PDF file with PDFBox to learn its page count, print permission and encryption, and works
 * out each page's media size in inches on demand. Each constructor validates the file and then
 * runs a probe, jniHasPasswordSecurity or jniIsCorrectPassword. The probe loads the document and
 * stores its info in the fields through setPdfInfoByNative. The constructor then throws
 * PDFException if the file needs a password, forbids printing, or the password is wrong. file_ and
 * password_ are set only after these checks pass. Page sizes are computed on the first
 * getMediaInchBox or getMediaInchBoxAllPages call by reloading the file with the stored password,
 * and the cached list is reused afterwards.
 */
package jp.co.fenrovex.android.genie.pdf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;

import jp.co.fenrovex.android.genie.MediaInchBox;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

public class PDFDocument {

    /**
     * These codes are the values PrintableFlagUtil maps to PrintableFlag; IDX_ENCRYPTION_UNDEFINED
     * is not in that map, so setPrintableFlag would reject it.
     */
    private static final int IDX_ENCRYPTION_HQ_OK = 0;
    private static final int IDX_ENCRYPTION_LQ_LIMIT = IDX_ENCRYPTION_HQ_OK + 1;
    private static final int IDX_ENCRYPTION_NOT_ALLOWED = IDX_ENCRYPTION_LQ_LIMIT + 1;
    private static final int IDX_ENCRYPTION_UNDEFINED = -1;

    private boolean aes256_;
    private File file_;
    private boolean needUserPassword_;
    private int numPages_;
    /**
     * Null when the one-argument constructor is used; calcMediaInchBox then loads with an empty
     * password.
     */
    private String password_;
    private PrintableFlag printableFlag_;
    /**
     * Null until calcMediaInchBox succeeds; holds MediaInchBox entries in page order.
     */
    private List mediaInchBoxArray_;

    private PDFDocument() {

    }

    public PDFDocument(File file) {
        try {
            PDFException.ErrorCode errorCode;
            String resultReason = null;

            // An empty, unreadable, missing or directory path fails here before PDFBox is touched.
            if (file == null || !file.isFile() || file.length() <= 0
                    || !file.canRead()) {
                resultReason = "Invalid file.";
                throw new PDFException(
                        PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT,
                        resultReason);
            }

            // Initialize
            numPages_ = 0;
            try {
                // The probe fills numPages_ and printableFlag_ before the branch below reads
                // isPrintNotAllowed.
                if (jniHasPasswordSecurity(file.getAbsolutePath())) {
                    // A file that needs a user password takes the InvalidPasswordException path,
                    // which stores HQ_OK, so it lands in the else branch and reports
                    // OPEN_PASSWORD_NEEDED.
                    if (isPrintNotAllowed()) {
                        errorCode = PDFException.ErrorCode.CNPL_ERROR_PRINT_NOT_ALLOWED;
                        resultReason = "Print not allowed without owner password.";
                    } else {
                        errorCode = PDFException.ErrorCode.CNPL_ERROR_OPEN_PASSWORD_NEEDED;
                        resultReason = "need user password for open.";
                    }
                    throw new PDFException(errorCode, resultReason);
                }
            } catch (PDFException exception) {
                throw exception;
            }

            file_ = file;
            password_ = null;
        } catch (Throwable thrown) {
            // Lets a checked PDFException, or any other throwable, leave a constructor that
            // declares no throws clause.
            throw sneakyThrow(thrown);
        }
    }

    public PDFDocument(File file, String password) {
        try {
            String resultReason = null;

            if (file == null || !file.isFile() || file.length() <= 0
                    || !file.canRead()) {
                resultReason = "Invalid file.";
                throw new PDFException(
                        PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT,
                        resultReason);
            }

            // Null is rejected here, but an empty string passes through to PDFBox.
            if (password == null) {
                resultReason = "Invalid password.";
                throw new PDFException(
                        PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT,
                        resultReason);
            }

            // Initialize
            numPages_ = 0;
            try {
                // A wrong password makes PDFBox throw an IOException subtype, which the probe
                // turns into false.
                if (!jniIsCorrectPassword(file.getAbsolutePath(), password)) {
                    resultReason = "Wrong password.";
                    throw new PDFException(
                            PDFException.ErrorCode.CNPL_ERROR_PASSWORD_WRONG,
                            resultReason);
                }
            } catch (PDFException exception) {
                throw exception;
            }

            file_ = file;
            password_ = password;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private void calcMediaInchBox() {
        try {
            if (mediaInchBoxArray_ == null) {
                try {

                    // Reloads the whole file each time the cache is empty; a failed load leaves
                    // mediaInchBoxArray_ null.
                    if (!jniCalcAllPageSize(file_.getAbsolutePath(), password_)) {
                        throw new PDFException(PDFException.ErrorCode.CNPL_ERROR_GENERAL, "Can't get page info");
                    }

                } catch (PDFException exception) {

                    throw exception;
                }

            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }

    }

    private boolean isAes256() {
        return aes256_;
    }

    // The jni methods below stand in for the vendor's native libgenie: PDFBox reads the file.
    private boolean jniCalcAllPageSize(String filePath, String password) {
        // A null password_ becomes the empty password.
        try (PDDocument doc = Loader.loadPDF(new File(filePath), password == null ? "" : password)) {
            MediaInchBox[] boxes = new MediaInchBox[doc.getNumberOfPages()];
            for (int i = 0; i < boxes.length; i++) {
                PDPage page = doc.getPage(i);
                PDRectangle box = page.getMediaBox();
                // A rotation of 90 or 270 swaps the sides: a 612 x 792 point page turned 90 gives
                // MediaInchBox(11, 8.5) instead of (8.5, 11).
                boolean turned = page.getRotation() % 180 != 0;
                // PDF user space has 72 points per inch.
                float width = box.getWidth() / 72f;
                float height = box.getHeight() / 72f;
                boxes[i] = turned ? new MediaInchBox(height, width) : new MediaInchBox(width, height);
            }
            setMediaInchBoxArrayNative(boxes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when the file needs a user password to open, or forbids printing. Either way it sets
     * the document's info first.
     */
    private boolean jniHasPasswordSecurity(String filePath) {
        try (PDDocument doc = Loader.loadPDF(new File(filePath))) {
            setPdfInfoOf(doc, false);
            return printableFlag_ == PrintableFlag.ENCRYPTION_NOT_ALLOWED;
        } catch (InvalidPasswordException e) {
            // This catch must precede the IOException catch, since InvalidPasswordException is a
            // subclass. It records zero pages and needUserPassword true.
            setPdfInfoByNative(0, IDX_ENCRYPTION_HQ_OK, false, true);
            return true;
        } catch (IOException e) {
            // Not a readable PDF: no pages, and GenieRender then fails on it.
            setPdfInfoByNative(0, IDX_ENCRYPTION_HQ_OK, false, false);
            return false;
        }
    }

    private boolean jniIsCorrectPassword(String filePath, String password) {
        try (PDDocument doc = Loader.loadPDF(new File(filePath), password)) {
            // needUserPassword is recorded as whether the document is encrypted at all.
            setPdfInfoOf(doc, doc.isEncrypted());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void setPdfInfoOf(PDDocument doc, boolean needUserPassword) {
        int encCode = IDX_ENCRYPTION_HQ_OK;
        boolean aes256 = false;
        if (doc.isEncrypted()) {
            AccessPermission permission = doc.getCurrentAccessPermission();
            // Printing forbidden gives NOT_ALLOWED. Printing allowed but not at full quality gives
            // LQ_LIMIT. Otherwise the result is HQ_OK.
            encCode = !permission.canPrint() ? IDX_ENCRYPTION_NOT_ALLOWED
                    : !permission.canPrintFaithful() ? IDX_ENCRYPTION_LQ_LIMIT : IDX_ENCRYPTION_HQ_OK;
            // True when the encryption key length is 256 bits.
            aes256 = doc.getEncryption().getLength() == 256;
        }
        setPdfInfoByNative(doc.getNumberOfPages(), encCode, aes256, needUserPassword);
    }

    private void setAes256(boolean aes256) {
        aes256_ = aes256;
    }

    private void setMediaInchBoxArrayNative(MediaInchBox[] mediaInchBoxArray) {

        // Keeps array order, so page n is at index n-1.
        mediaInchBoxArray_ = new ArrayList(mediaInchBoxArray.length);
        for(int i = 0; i < mediaInchBoxArray.length; i++){
            mediaInchBoxArray_.add(i, mediaInchBoxArray[i]);
        }
    }

    private void setNeedUserPassword(boolean needUserPassword) {
        needUserPassword_ = needUserPassword;
    }

    private void setNumPages(int numPages) {
        numPages_ = numPages;
    }

    /**
     * numPages is stored first, so if setPrintableFlag throws, the page count is already updated.
     */
    private void setPdfInfoByNative(int numPages, int encCode, boolean aes256,
                                    boolean needUserPassword) {

        setNumPages(numPages);

        setPrintableFlag(encCode);

        setAes256(aes256);

        setNeedUserPassword(needUserPassword);
    }

    private void setPrintableFlag(int printableFlag) {

        // Rejects any code outside the three mapped values, such as -1.
        if (!PrintableFlagUtil.containsValue(printableFlag)) {
            throw new IllegalArgumentException("Invalid printableFlag");
        }

        printableFlag_ = PrintableFlagUtil.enumOf(printableFlag);


    }

    public File getFile() {
        return file_;
    }

    public MediaInchBox getMediaInchBox(int pageNum) throws PDFException {

        // Pages are 1-based. A file the probe could not read has numPages_ 0, so every page number
        // is rejected.
        if (pageNum <= 0 || numPages_ < pageNum) {
            throw new PDFException(
                    PDFException.ErrorCode.CNPL_ERROR_INVALID_ARGUMENT,
                    "Invalid page num.");
        }

        calcMediaInchBox();


        return (MediaInchBox) (mediaInchBoxArray_.get(pageNum-1));

    }

    public List getMediaInchBoxAllPages() {

        calcMediaInchBox();

        // Returns the cached list itself, so a caller's changes show up in later getMediaInchBox
        // results.
        return mediaInchBoxArray_;

    }

    public int getNumPages() {
        return numPages_;
    }

    public String getPassword() {
        return password_;
    }

    public PrintableFlag getPrintableFlag() {
        return printableFlag_;
    }

    public boolean isNeedUserPassword() {
        return needUserPassword_;
    }

    public boolean isPrintNotAllowed() {
        return printableFlag_ == PrintableFlag.ENCRYPTION_NOT_ALLOWED;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable is rethrown unchanged. The RuntimeException return
        // type only lets callers write throw sneakyThrow(...); it never returns.
        throw (T) thrown;
    }

    public enum PrintableFlag {
        ENCRYPTION_HQ_OK, ENCRYPTION_LQ_LIMIT, ENCRYPTION_NOT_ALLOWED
    }

    public static class PrintableFlagUtil{

        /**
         * Raw map whose values are boxed Integer codes.
         */
        private static EnumMap PrintableFlagMap = new EnumMap(PrintableFlag.class);

        static {
            PrintableFlagMap.put(PrintableFlag.ENCRYPTION_HQ_OK, IDX_ENCRYPTION_HQ_OK);
            PrintableFlagMap.put(PrintableFlag.ENCRYPTION_LQ_LIMIT, IDX_ENCRYPTION_LQ_LIMIT);
            PrintableFlagMap.put(PrintableFlag.ENCRYPTION_NOT_ALLOWED, IDX_ENCRYPTION_NOT_ALLOWED);
        }

        public static boolean containsValue(Integer value){
            return PrintableFlagMap.containsValue(value);
        }

        public static PrintableFlag enumOf(Integer value){

            for(PrintableFlag Key : PrintableFlag.values()){
                // Linear search over the three constants, comparing with Integer.equals.
                if(PrintableFlagMap.get(Key).equals(value)){
                    return Key;
                }
            }
            throw new IllegalArgumentException("Input Value not found in PrintableFlag.");
        }
    }


}
