/*
 * Binds one page of a banner view: finds a Lottie animation view and two text views in the page
 * layout and fills them from a PremiumBannerItem.
 */
package openvpn.vpn.banner;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.zhpan.bannerview.BaseViewHolder;

import openvpn.vpn.R;

public class PremiumBannerHolder extends BaseViewHolder<PremiumBannerItem> {


    /**
     * Set only by the two-argument constructor and never read here.
     */
    Context context;
    PremiumBannerHolder(View itemView) {
        super(itemView);

    }
    PremiumBannerHolder(View itemView, Context con) {
        super(itemView);
        this.context = con;

    }

    @Override
    public void bindData(PremiumBannerItem bannerModel, int position, int pageSize) {

        LottieAnimationView imageView = itemView.findViewById(R.id.premium_banner_img);
        TextView bannerTitle = itemView.findViewById(R.id.premium_banner_title);
        TextView bannerDescription = itemView.findViewById(R.id.premium_banner_description);
        // Any exception from loading the animation is caught and ignored, so the title and
        // description are still set.
        try {
            imageView.setAnimation(bannerModel.getImageResource());
        }catch ( Exception ex){
        }

        bannerTitle.setText(bannerModel.getTitle());
        bannerDescription.setText(bannerModel.getDescription());
    }
}
