package com.hp.apdk;

/**
 * A PCL colour raster printer that takes 24-bit RGB rows. Mode 0 prints at normal quality,
 * mode 1 at draft quality, both at 300 dpi.
 */
public class PCLPrinter extends Printer {
    public PCLPrinter(SystemServices pSystem) {
        super(pSystem);
        pMode.add(new PrintMode(0, null));
        PrintMode draft = new PrintMode(1, null);
        draft.theQuality = Quality.qualityDraft;
        draft.pmQuality = QUALITY_MODE.QUALITY_DRAFT;
        pMode.add(draft);
        SetPMIndices();
    }

    @Override
    public Header SelectHeader(PrintContext pc) {
        return new Header(this, pc);
    }

    @Override
    protected DRIVER_ERROR VerifyPenInfo() {
        return SetPens(DefaultPenSet());
    }
}
