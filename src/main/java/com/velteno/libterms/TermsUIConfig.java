package com.velteno.libterms;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing the colour configuration required to change the appearence of the Terms acceptance dialog
 */
public class TermsUIConfig {
    /**
     * Unset fields stay 0, and all twelve values are still sent with the dialog intent.
     */
    public int introTitleColor;
    public int introTextColor;
    public int labelColor;
    public int linkButtonTextColor;
    public int acceptButtonTextColor;
    public int declineButtonTextColor;
    public int ageEditTextColor;
    public int acceptButtonBackgroundImage;
    public int declineButtonBackgroundImage;
    public int linkButtonBackgroundImage;
    public int ageEditTextBackgroundImage;
    public int activityBackgroundImage;

    /**
     * @param colorList  An array list of size 12.  Each element corresponds to the item in the following order
     * <li>0: Intro Title Color</li>
     * <li>1: Intro Text Color</li>
     * <li>2: Label color</li>
     * <li>3: Link Button Text Color</li>
     * <li>4: Accept Button Text Color</li>
     * <li>5: Decline Button Textcolor</li>
     * <li>6: AgeEditText Color</li>
     * <li>7: Accept Button Background Image</li>
     * <li>8: Decline Button Background Image</li>
     * <li>9: Link Button Background Image</li>
     * <li>10: Age EditText Background Image</li>
     * <li>11: Activity Background Image</li>
     *
     * @return a converted ArrayList into the object
     */
    public static TermsUIConfig uiConfigFromList(List<Integer> colorList){
        // Exactly 12 entries are required. A null element fails when unboxed into an int field.
        if (colorList == null || colorList.size() != 12){
            throw new IllegalArgumentException("Incorrect arrayList supplied");
        }else{
            // Indexes 0 to 11 follow the order in the list above.
            TermsUIConfig config = new TermsUIConfig();
            config.introTitleColor = colorList.get(0);
            config.introTextColor = colorList.get(1);
            config.labelColor = colorList.get(2);
            config.linkButtonTextColor = colorList.get(3);
            config.acceptButtonTextColor = colorList.get(4);
            config.declineButtonTextColor = colorList.get(5);
            config.ageEditTextColor = colorList.get(6);
            config.acceptButtonBackgroundImage = colorList.get(7);
            config.declineButtonBackgroundImage = colorList.get(8);
            config.linkButtonBackgroundImage = colorList.get(9);
            config.ageEditTextBackgroundImage = colorList.get(10);
            config.activityBackgroundImage = colorList.get(11);
            return config;
        }
    }

    public ArrayList<Integer> uiConfigAsArrayList(){
        // The order must match the indexes read in uiConfigFromList so the list round-trips
        // through the intent. A new field needs both methods and the size of 12 updated.
        ArrayList<Integer> ar = new ArrayList<Integer>(12);
        ar.add(this.introTitleColor);
        ar.add(this.introTextColor);
        ar.add(this.labelColor);
        ar.add(this.linkButtonTextColor);
        ar.add(this.acceptButtonTextColor);
        ar.add(this.declineButtonTextColor);
        ar.add(this.ageEditTextColor);
        ar.add(this.acceptButtonBackgroundImage);
        ar.add(this.declineButtonBackgroundImage);
        ar.add(this.linkButtonBackgroundImage);
        ar.add(this.ageEditTextBackgroundImage);
        ar.add(this.activityBackgroundImage);
        return ar;
    }
}
