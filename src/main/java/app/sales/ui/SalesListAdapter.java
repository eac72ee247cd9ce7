/*
 * Binds a list of SaleItem records to three-line list rows, with the layout chosen by the mode
 * given at construction. Mode 1 rows show a receipt number, amounts and bill id; mode 2 rows show
 * a date with its amounts. getView recycles rows through a ViewHolder kept as the row's tag and
 * formats each amount string as a grouped number. Tapping a mode 2 row reopens SalesViewActivity
 * for that row's date, and tapping any other row asks the hosting SalesViewActivity to print the
 * item.
 */
package app.sales.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mk.mspdt.ebarimtprinter.R;
import mk.mspdt.ebarimtprinter.SalesViewActivity;

public class SalesListAdapter extends BaseAdapter {

    LayoutInflater inflater;
    private List<SaleItem> items;
    private final ArrayList<SaleItem> itemsCopy;
    Context context;
    int selectedIndex;
    private final long baseTime = 0L;
    private long elapsedTime = 0L;
    private final String title;
    private final int mode;

    @Override
    public SaleItem getItem(int i) {
        return items.get(i);
    }

    public void setSelectedIndex (int index) {
        selectedIndex = index;
    }

    public class ViewHolder {
        TextView rankText;
        TextView countryText;
        TextView populationText;
    }

    /**
     * The list is held by reference, so later changes to it show after notifyDataSetChanged;
     * itemsCopy is a separate snapshot taken here.
     */
    public SalesListAdapter(Context _context, List<SaleItem> items,int mode, String title) {
        context = _context;
        this.items = items;
        inflater = LayoutInflater.from(_context);
        itemsCopy = new ArrayList<>();
        itemsCopy.addAll(items);
        this.mode = mode;
        this.title = title;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    int highlightIndex = -1;

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        View rowView = view;
        // A null view means there is no row to recycle, so one is inflated and its three TextViews
        // are cached. Otherwise the cached holder is read back from the tag, skipping
        // findViewById.
        if (rowView == null) {
            holder = new ViewHolder();
            rowView = inflater.inflate(R.layout.listview_item, null);
            holder.rankText = rowView.findViewById(R.id.rank);
            holder.countryText = rowView.findViewById(R.id.country);
            holder.populationText = rowView.findViewById(R.id.population);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        // amounts with a fractional part get two decimals, whole amounts none
        if(mode==1) {
            // Double.valueOf throws NumberFormatException if the amount string is not a number, and
            // a null string also fails.
            double totalW = Double.valueOf(items.get(i).getAmount());
            String totalS = "";
            // The fraction test keeps cents only when present: 1234.5 shows as "1,234.50" and
            // 1234.0 as "1,234".
            totalS = totalW-((int)totalW)>0?String.format("%,.2f", totalW):String.format("%,.0f", totalW);

            // String.format follows the default locale, so the grouping and decimal marks can
            // differ per device.
            holder.rankText.setText(context.getResources().getString(R.string.dtpsa_txt_n) + items.get(i).getReceiptNumber() + " " + context.getResources().getString(R.string.txt_niitdun) + " " + totalS);
            double vatW = Double.valueOf(items.get(i).getVat());
            String vatS = "";
            vatS = vatW-((int)vatW)>0?String.format("%,.2f", vatW):String.format("%,.0f", vatW);
            double city_taxW = Double.valueOf(items.get(i).getCityTax());
            String city_taxS = "";
            city_taxS =city_taxW-((int)city_taxW)>0?String.format("%,.2f", city_taxW):String.format("%,.0f", city_taxW);
            double nxatW = Double.valueOf(items.get(i).getNxatAmount());
            String nxatS = "";
            // The part is empty when the value is 0 or less; 12.25 gives the label plus " 12.25".
            nxatS =nxatW>0?(nxatW-((int)nxatW)>0?context.getResources().getString(R.string.txt_nxat) + " " +String.format("%,.2f", nxatW):context.getResources().getString(R.string.txt_nxat) + " " +String.format("%,.0f", nxatW)):"";

            holder.countryText.setText(context.getResources().getString(R.string.txt_nonoat) + " " + city_taxS + ";  " + context.getResources().getString(R.string.txt_noat) + vatS + "; " + nxatS);

            holder.populationText.setText(context.getResources().getString(R.string.txt_ddtd) + " " + items.get(i).getBillId());
        }
        if(mode==2) {
            double totalW = Double.valueOf(items.get(i).getAmount());
            String totalS = "";
            totalS = totalW-((int)totalW)>0?String.format("%,.2f", totalW):String.format("%,.0f", totalW);
            holder.rankText.setText(context.getResources().getString(R.string.text_ognoo) + items.get(i).getDate() + " " + context.getResources().getString(R.string.txt_niitdun) + " " + totalS);

            double city_taxW = Double.valueOf(items.get(i).getCityTax());
            String city_taxS = "";
            city_taxS =city_taxW-((int)city_taxW)>0?String.format("%,.2f", city_taxW):String.format("%,.0f", city_taxW);

            // Unlike mode 1, the VAT string is shown as stored, without the number formatting.
            holder.countryText.setText(context.getResources().getString(R.string.txt_noat) + " " + items.get(i).getVat() + ";  " + context.getResources().getString(R.string.txt_nonoat) + city_taxS + "; ");

            double nxatW = Double.valueOf(items.get(i).getNxatAmount());
            String nxatS = "";
            nxatS = nxatW-((int)nxatW)>0?String.format("%,.2f", nxatW):String.format("%,.0f", nxatW);

            // The third line stays empty unless the value is above 0.
            holder.populationText.setText(nxatW>0?context.getResources().getString(R.string.txt_nxat) + " " + nxatS:"");


        }

        // The listener is set again on every bind, so a recycled row acts on its current position
        // i.
        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // For any other mode the context must be a SalesViewActivity, or the cast throws
                // ClassCastException.
                if(mode==2) {
                    // reopen the sales view showing the sales of the chosen date
                    SalesViewActivity.activeActivity.finish();

                    Intent intent = new Intent(context, SalesViewActivity.class);
                    intent.putExtra("viewtype", 1);
                    intent.putExtra("viewdate", items.get(i).getDate());
                    intent.addCategory(Intent.CATEGORY_HOME);
                    context.startActivity(intent);
                }else{
                    ((SalesViewActivity)context).printReceipt(items.get(i));
                }
            }
        });


        // Both branches set a colour because a recycled row keeps its last background: even
        // positions get light grey, odd ones none.
        if(i%2==0){
            rowView.setBackgroundColor(Color.rgb(238,233,233));
        }else {
            rowView.setBackgroundColor(Color.TRANSPARENT);
        }

        return rowView;
    }



}
